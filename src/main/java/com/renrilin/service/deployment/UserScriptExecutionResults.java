/*
 * Holds the result of a deployment user script in final fields: the discovered username and home
 * directory, both required, and an optional organization registration key. DeploymentService
 * copies these into the model and config.
 */
package com.renrilin.service.deployment;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserScriptExecutionResults {

    private final String username;
    private final Path userHomeDirectory;
    private final String orgRegKey;

    /**
     * Both constructors reject a null username or home directory with a NullPointerException; this
     * one leaves the org key null.
     */
    public UserScriptExecutionResults(final String username, final Path userHomeDirectory) {
        this.username = Objects.requireNonNull(username);
        this.userHomeDirectory = Objects.requireNonNull(userHomeDirectory);
        this.orgRegKey = null;
    }

    public UserScriptExecutionResults(final String username, final Path userHomeDirectory, final String orgRegKey) {
        this.username = Objects.requireNonNull(username);
        this.userHomeDirectory = Objects.requireNonNull(userHomeDirectory);
        this.orgRegKey = orgRegKey;
    }

    public String getUsername() {
        return username;
    }

    public Path getUserHomeDirectory() {
        return userHomeDirectory;
    }

    /**
     * Blank keys, whether null, empty or whitespace-only, are reported as absent.
     */
    public Optional<String> getOrgRegKey() {
        return StringUtils.isNotBlank(orgRegKey) ? Optional.of(orgRegKey) : Optional.empty();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("UserScriptExecutionResults [username=");
        builder.append(username);
        builder.append(", userHomeDirectory=");
        builder.append(userHomeDirectory);
        // A blank key is left out of the string.
        if (StringUtils.isNotBlank(orgRegKey)) {
            builder.append(", orgRegKey=");
            builder.append(orgRegKey);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // equals and hashCode compare the stored orgRegKey directly. A null key and a blank key
        // therefore make unequal objects, even though getOrgRegKey returns empty for both.
        final UserScriptExecutionResults that = (UserScriptExecutionResults) o;
        return new EqualsBuilder().
                append(this.username, that.username).
                append(this.userHomeDirectory, that.userHomeDirectory).
                append(this.orgRegKey, that.orgRegKey).
                isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).
                append(this.username).
                append(this.userHomeDirectory).
                append(this.orgRegKey).
                toHashCode();
    }
}
