package com.renrilin.backup.exclusions

import com.renrilin.setting.BooleanSetting

/**
 * Boolean settings that may be user configured.  Each has a default value set.
 */
enum class SourceCodeExclusionSettings(val setting: BooleanSetting, val exclusion: SourceCodeExclusion) {
    /**
     * Every key defaults to false, so exclusions are off until enabled. onSettingsChanged matches
     * these names against notification keys, so renaming one changes which updates cause a
     * rebuild.
     */
    GIT(
        BooleanSetting("device_preservation_exclusions_sourceCode_git_enabled", false),
        GitExclusion()
    ),

    MERCURIAL(
        BooleanSetting("device_preservation_exclusions_sourceCode_mercurial_enabled", false),
        MercurialExclusion()
    ),

    SUBVERSION(
        BooleanSetting("device_preservation_exclusions_sourceCode_subversion_enabled", false),
        SubversionExclusion()
    )

}
