package settings

import app.core.CommonSettings
import app.core.ConfigStore

/** The common settings store under its Kotlin name: the same store as ConfigStore.common. */
val common: CommonSettings
    get() = ConfigStore.common
