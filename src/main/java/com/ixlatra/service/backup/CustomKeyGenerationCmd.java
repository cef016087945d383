/*
 * Command that produces an archive key for a user, either from a supplied key, from a passphrase,
 * or newly generated. The Builder validates its input before construction, the settings manager
 * arrives through setter injection, and exec reads a general setting to choose the generator's V2
 * mode before picking the generation path.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.IUser;
import com.ixlatra.common.UnmodifiableUser;
import com.ixlatra.common.User;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.CustomKeyGenerator;
import com.renrilin.core.BuilderException;
import com.renrilin.core.CommandException;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.settings.ISettingsManager;
import com.google.inject.Inject;

public class CustomKeyGenerationCmd extends ApiClientCmd<IArchiveKey>
{
	private final IUser user;
	private final String passphrase;
	private final String key;
	private ISettingsManager settingsManager;

	private CustomKeyGenerationCmd(final Builder builder)
	{
		// The builder's user is wrapped in UnmodifiableUser rather than stored directly.
		this.user = new UnmodifiableUser(builder.user);
		this.passphrase = builder.passphrase;
		this.key = builder.key;
	}

	@Inject
	void setSettingsManager(final ISettingsManager settingsManager)
	{
		this.settingsManager = settingsManager;
	}

	@Override
	public IArchiveKey exec() throws CommandException
	{
		// settingsManager must have been injected before exec, since isV2KeyGenerationEnabled
		// dereferences it.
		final CustomKeyGenerator customKeyGenerator = new CustomKeyGenerator(user.getUserId(), isV2KeyGenerationEnabled());

		// Key is checked before passphrase; the builder rejects both together, so at most one
		// applies, and with neither a new key is generated.
		if (key != null)
		{
			return customKeyGenerator.generateFromKey(key);
		}
		if (passphrase != null)
		{
			return customKeyGenerator.generateFromPassphrase(passphrase);
		}
		return customKeyGenerator.generate();
	}

	private boolean isV2KeyGenerationEnabled() {
		final Boolean enabled = this.settingsManager.getGeneralSetting(CustomKeyGenerator.V2_CUSTOM_KEY_GENERATION_ALGORITHM_ENABLED);
		// A missing setting counts as disabled.
		return enabled != null && enabled;
	}

	/**
	 * Builder of CustomKeyGenerationCmd
	 */
	public static class Builder
	{

		User user;
		String key;
		String passphrase;

		/**
		 * @param user: The user for which you'd like to generate the key
		 */
		public Builder(final User user)
		{
			this.user = user;
		}

		public Builder key(final String key)
		{
			this.key = key;
			return this;
		}

		public Builder passphrase(final String passphrase)
		{
			this.passphrase = passphrase;
			return this;
		}

		private void validate() throws BuilderException
		{
			// A user is required; supplying both key and passphrase is rejected, while supplying
			// neither is allowed.
			if (user == null) throw new BuilderException("User is required.");
			if ((key != null) && (passphrase != null))
			{
				throw new BuilderException("Cannot provide a key and a passphrase.");
			}
		}

		public CustomKeyGenerationCmd build() throws BuilderException
		{
			validate();

			return new CustomKeyGenerationCmd(this);
		}

	}
}
