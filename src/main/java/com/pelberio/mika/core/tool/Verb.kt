/*
 * Lists every tool verb the agent can call, grouped by the comments into phone, device, web,
 * environment, control-flow, knowledge, skill, memory, delegation and self verbs.
 * ToolExecution.followUpTools holds values of this type to name the tools to run next.
 */
package com.pelberio.mika.core.tool

/**
 * The closed set of tool verbs.
 */
enum class Verb {
    // phone surface
    Observe, ListElements, Query, Collect, PhoneRun, PhoneFind, PhoneExtract,
    PhoneDialog, PhoneEvent, PhoneGesture, PhoneCommand,
    Screenshot, ViewPastScreens, ViewUserScreen, Describe, FindVisually, Diagnose,
    Tap, TypeText, ClearText, Scroll, Swipe, Back, PressKey,
    // device
    ListApps, LaunchApp, OpenLink, ShareText, AppAfterTask,
    SetAlarm, SetTimer, ShowAlarms, AddCalendarEvent, BulkAddCalendarEvents, SetWheel,
    // web
    Navigate, ReadPage, EvaluateJs, SiteCommand,
    Tabs, Downloads, Upload, SiteMode,
    Script, Interact, Capture, WaitFor, KeepOpen,
    // environment
    RunCommand, RunBundledScript, ReadFile, WriteFile, SearchFiles, ShareFile, RootCommand,
    CallState, CallDial, CallAnswer, CallHangup, CallTakeover,
    // control flow
    Wait, AskUser, RequestConfirmation, HandToUser, NotifyUser, HandleObstacle, EndNotDone,
    // knowledge
    KnowledgeSearch, KnowledgeRead,
    // skills
    SkillSearch, SkillRead, SkillSave,
    // memory
    MemorySearch, MemorySave, MemoryEdit, ProfileEdit, HistoryRead, WebSearch,
    // task memory
    TaskMemorySearch, TaskMemoryTimeline, TaskMemoryStep,
    // delegation
    ScheduleTask, SpawnAgent,
    // self
    SettingsList, SettingsSet, SelfStatus, SelfOpenScreen, SelfOpenFile, SelfNotify,
    SelfCopy, SelfOpenBrowser, SelfSearch, SelfSites, SelfLogin, SelfConfirmLogin,
    /**
     * The trailing comma lets a new verb be appended on its own line. Any exhaustive when over
     * Verb without an else branch stops compiling until the new constant is handled.
     */
    SelfFavorites, SelfUserPage,
}
