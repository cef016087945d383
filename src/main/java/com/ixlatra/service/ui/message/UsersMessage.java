/*
 * Sends a list of users, with the current user's id and a reset flag, both as ordered string
 * tokens and as JSON. The constructors write the id, then the flag, then one property string per
 * user, and fromBytes reads them back in that order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UsersMessage extends TokenMessage implements IServiceMessage, IJsonTrayMessage, IEvent, IHttpMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

	private static final long serialVersionUID = 7089525908244279846L;

	private int myUserId;
	private boolean reset;
	/**
	 * getUsers returns this same list, so changes by callers and users added by fromBytes all land
	 * here.
	 */
	private final List<User> users = new ArrayList<>();

	public UsersMessage() {

	}

	/**
	 * Full list for a known user, so reset is true.
	 */
	public UsersMessage(int myUserId, List<User> users) {
		super(toArray(myUserId, true, users));
		this.myUserId = myUserId;
		this.users.addAll(users);
		this.reset = true;
	}

	/**
	 * Without an own id, myUserId is 0 and reset is false.
	 */
	public UsersMessage(List<User> users) {
		super(toArray(0, false, users));
		this.myUserId = 0;
		this.reset = false;
		this.users.addAll(users);
	}

	public int getMyUserId() {
		return myUserId;
	}

	public List<User> getUsers() {
		return users;
	}

	public boolean isReset() {
		return reset;
	}

	@Override
	public void fromBytes(byte[] bytes) {
		super.fromBytes(bytes);
		final StringTokenizer tokens = getTokenizer();
		if (tokens == null) {
			return;
		}

		// At least two tokens are expected; nextToken throws NoSuchElementException if either is
		// missing, and a blank value keeps the current field.
		String v = tokens.nextToken();
		if (LangUtils.hasValue(v)) {
			this.myUserId = Integer.parseInt(v);
		}
		v = tokens.nextToken();
		if (LangUtils.hasValue(v)) {
			// Only "true" in any letter case gives true; any other text gives false.
			this.reset = Boolean.valueOf(v).booleanValue();
		}
		while (tokens.hasMoreTokens()) {
			v = tokens.nextToken();
			// A null from User.fromProperty is skipped, and parsed users are appended after any
			// users already in the list.
			final User u = User.fromProperty(v);
			if (u != null) {
				this.users.add(u);
			}
		}
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public String getName() {
		return UsersMessage.class.getSimpleName();
	}

	@Override
	public Object getSource() {
		return this;
	}

	/**
	 * For example, id 7, reset true and two users give ["7", "true", p1, p2], where p1 and p2 are
	 * each user's toProperty string.
	 */
	private static Object[] toArray(int myUserId, boolean reset, List<User> users) {
		final List<String> list = new ArrayList<>();
		list.add((new Integer(myUserId)).toString());
		list.add((new Boolean(reset)).toString());
		for (User user : users) {
			list.add(user.toProperty());
		}
		return list.toArray();
	}

    @Override
    public String toJson() {
	    final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
	    // Names requestId, value and properties, none declared in this class, as fields to exclude
	    // from the JSON.
	    jsonBuilder.excludeFields("requestId", "value", "properties");
	    return jsonBuilder.create().toJson(this);
    }

}
