/*
 * Response holding a list of CommandResult entries, which starts out empty.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.util.RestJsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 5251072289375759288L;

    private List<CommandResult> results = new ArrayList<CommandResult>();

    public long getRemoteId() {
        return 5251072289375759288L;
    }

    public CommandResponseMessage() {
    }

    /**
     * Keeps the caller's list itself, so later fromObject calls add to that same list.
     */
    public void setResults(List<CommandResult> results) {
        this.results = results;
    }

    public List<CommandResult> getResults() {
        return results;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CommandResponseMessage msg = (CommandResponseMessage) o;
        // Appends msg's results to the current list instead of replacing it, so any entries
        // already present stay.
        results.addAll(msg.getResults());
    }

    @Override
    public String toJson() {
        // Fields named cls, impl and visible are left out of the JSON.
        return new RestJsonBuilder().excludeFields("cls", "impl", "visible").create().toJson(this);
    }
}
