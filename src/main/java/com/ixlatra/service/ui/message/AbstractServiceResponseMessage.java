/*
 * Base for service replies that report success as the absence of errors. Callers add
 * CPErrors.Error entries through the add methods, and isSuccess, isError and getError query the
 * same set. Because the errors are held in a HashSet, adding an equal error twice keeps one entry
 * and iteration order is not fixed. The event source is set separately and is not carried across
 * serialization.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.event.IEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractServiceResponseMessage extends JsonResponseMessage implements IServiceMessage, IEvent, IServiceResponseMessage {

  private static final long serialVersionUID = 795107899307545395L;

  /**
   * Transient, so a deserialized copy has a null source; fromObject does not copy it either.
   */
  private transient Object source;
  private Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

  @Override
  public boolean isSuccess() {
    return (errors == null) || (errors.size() == 0);
  }

  public IServiceResponseMessage addErrors(Enum<?>... errors) {
    for (Enum<?> e : errors) {
      this.errors.add(new CPErrors.Error(e));
    }
    return this;
  }

  @Override
  public IServiceResponseMessage addError(Enum<?> error, String... params) {
    CPErrors.Error errorObj = new CPErrors.Error(error, params);
    errors.add(errorObj);
    return this;
  }

  @Override
  public IServiceResponseMessage addError(CPErrors.Error error) {
    errors.add(error);
    return this;
  }

  public void clearErrors() {
    errors.clear();
  }

  @Override
  public boolean isError(Enum<?> e) {
    // Matches by building an Error from the enum alone, so the result follows CPErrors.Error's
    // equals. getError, by contrast, compares ids directly.
    final boolean contains = errors.contains(new CPErrors.Error(e));
    return contains;
  }

  public CPErrors.Error getError(Enum<?> e) {
    for (CPErrors.Error error : errors) {
      if (error.getId().equals(e)) {
        return error;
      }
    }
    return null;
  }

  /**
   * Returns a new list, so changes to it do not affect the message's errors.
   */
  public List<CPErrors.Error> getErrors() {
    return new ArrayList<CPErrors.Error>(errors);
  }

  /**
   * Requires at least one error, because next() on an empty set throws NoSuchElementException.
   * Which error comes first is not fixed by the HashSet.
   */
  public CPErrors.Error getFirstError() {
    return errors.iterator().next();
  }

  public void setSource(Object source) {
    this.source = source;
  }

  public Object getSource() {
    return source;
  }

  public String getName() {
    return getClass().getSimpleName();
  }

  public void fromObject(Object o) {
    final AbstractServiceResponseMessage msg = (AbstractServiceResponseMessage) o;
    // Shares the other message's error set instead of copying it, so later adds on either message
    // show up in both.
    this.errors = msg.errors;
  }

  @Override
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
    boolean appended = false;

    if (!isSuccess()) {
      if (appended) {
        buffer.append(", ");
      }
      appended = true;
      buffer.append("errors=").append(errors);
    }

    if (getSession() != null) {
      appended = true;
      buffer.append("session=").append(getSession().getSessionId());
    }

    buffer.append(" ]");
    return buffer.toString();
  }

}
