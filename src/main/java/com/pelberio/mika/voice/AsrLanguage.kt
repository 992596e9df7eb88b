/*
 * The recognition language offered for the live services; funAsrName is the code sent to FunASR
 * and given to Bailian as its language hint (null for automatic detection).
 */
package com.pelberio.mika.voice

enum class AsrLanguage(val funAsrName: String?) {
    Auto(null),
    Chinese("zh"),
    English("en"),
    Japanese("ja"),
    Cantonese("yue"),
    Korean("ko"),
}
