/*
 * Keeps the JVM default locale in line with the user's locale preference. run checks once at
 * startup and then subscribes to locale modifications on the service UI config, so that later
 * changes repeat the check. When the wanted locale differs from the current default, it sets the
 * new default and rebuilds the text, time and history state that depends on the locale. A blank
 * preference means the machine default that was captured when the job was built.
 */
package com.renrilin.service.app;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.CPText;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.config.ConfigItem;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.utils.Time;

import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class LocaleStartupJob implements ServiceStartupJob {
    private static final Logger log = LoggerFactory.getLogger(LocaleStartupJob.class, "I18N:: ");

    /**
     * Captured once at construction, before any setDefault call, so it keeps the operating
     * system's locale even after the job has overridden the default.
     */
    private final Locale machineDefaultLocale = Locale.getDefault();
    private final IServiceConfig configProvider;
    private final IListener listener = new Listener(this);

    @Inject
    public LocaleStartupJob(final IServiceConfig configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public void run() {
        // Checking before subscribing applies a preference saved before startup, which no change
        // event would report.
        checkLocale();
        configProvider.getConfig().serviceUI.locale
                .addListener(listener, ServiceUIConfig.Events.LocaleModifiedEvent.class);
    }

    public void handleEvent(final ServiceUIConfig.Events.LocaleModifiedEvent event) {
        checkLocale();
    }

    /**
     * Synchronize the default locale with what the user set in the preferences. The default locale is considered the
     * machine's default locale (Locale.getDefault()) as specified in the operating system. Once a user changes the
     * language within the preferences that overrides that unless they set the preference back to the Default language.
     * Switching the language requires changing the default, clearing some caches and re-creating the text bundles.
     */
    private void checkLocale() {
        final ConfigItem<String> locale = configProvider.getConfig().serviceUI.locale;
        if (StringUtils.isNotBlank(locale.getValue())) {
            // get user selected locale
            final Locale confLocale = CPText.localeToUse(LocaleUtil.getLocaleOrNull(locale.getValue()), machineDefaultLocale);
            // check current default vs user selected
            final Locale currentLocale = Locale.getDefault();
            // Comparing first avoids clearing caches on events that leave the effective locale
            // unchanged.
            if (!currentLocale.equals(confLocale)) {
                log.info("Locale changed to " + confLocale.getDisplayName(Locale.ENGLISH));
                //reinitialize default related text.
                Locale.setDefault(confLocale);
                // The default is set before this rebuild so the recreated text instance, time pool
                // and history bundle pick up the new locale.
                CPText.clearInstance();
                Text.setInstance(CPText.getTextInstance());
                Time.reinitializePool();
                HistoryLogger.reinitBundle();
            }
        } else {
            // machine default could have been modified without a service restart, so test accordingly
            final Locale currentLocale = Locale.getDefault();
            // Example: the preference was set to another locale and is then cleared; the default
            // still holds that locale, differs from the captured machine locale, and is restored.
            if (!currentLocale.equals(machineDefaultLocale)) {
                log.info("Locale changed to " + machineDefaultLocale.getDisplayName(Locale.ENGLISH));
                //reinitialize default related text.
                Locale.setDefault(machineDefaultLocale);
                CPText.clearInstance();
                Text.setInstance(CPText.getTextInstance());
                Time.reinitializePool();
                HistoryLogger.reinitBundle();
            }
        }
    }

    @Override
    public boolean include(final boolean deauth) {
        // Runs on every service start, deauthorized or not.
        return true;
    }
}
