/*
 * The direct fixes a settings or setup screen can ask the activity to carry out: open a system
 * settings page or channel, open a Mika page, or act on the phone helper.
 */
package com.pelberio.mika.ui

enum class Fix {
    AddModel,
    OpenModels,
    OpenPhoneSetup,
    OpenAccessibility,
    OpenAppInfo,
    AllowNotifications,
    OpenAttentionChannel,
    OpenResultChannel,
    OpenProgressChannel,
    OpenPairingChannel,
    OpenDeveloperOptions,
    OpenWirelessDebugging,
    OpenUsbDebugging,
    OpenAboutPhone,
    OpenWifi,
    RepairPhoneHelper,
    RetryPhoneHelper,
    UnpairPhoneHelper,
}
