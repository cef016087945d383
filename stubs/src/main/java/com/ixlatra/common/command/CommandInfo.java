// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandPermission;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * A command as a mapping declares it: the name is the constant's value, the rest comes from its
 * annotations.
 */
public class CommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String[] aliases = new String[0];
    private String usage;
    private String description;
    private String permission;
    private String impl;
    private transient Class<?> cls;
    private boolean visible;

    public CommandInfo(String name) {
        this.name = name;
        this.usage = name;
    }

    public CommandInfo(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        this.name = String.valueOf(field.get(null));
        final Command command = field.getAnnotation(Command.class);
        if (command != null) {
            cls = command.cls();
            impl = cls.getName();
            visible = command.visible();
            aliases = command.aliases();
        } else {
            final RemoteCommand remote = field.getAnnotation(RemoteCommand.class);
            impl = remote.impl();
            visible = remote.visible();
            aliases = remote.aliases();
        }
        final CommandUsage u = field.getAnnotation(CommandUsage.class);
        usage = u != null ? u.value() : name;
        final CommandDescription d = field.getAnnotation(CommandDescription.class);
        description = d != null ? d.value() : null;
        final CommandPermission p = field.getAnnotation(CommandPermission.class);
        permission = p != null ? p.value() : null;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }

    public String getImpl() {
        return impl;
    }

    public Class<?> getCls() {
        return cls;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return name + (permission != null ? " (" + permission + ")" : "") + (description != null ? " - " + description : "");
    }
}
