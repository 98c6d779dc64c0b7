/*
 * Holds one selectable language code with the native name that KsLanguage.nativeName returns for
 * it.
 */
package com.draterel.core.i18n;

public record LanguageOption(String code, String nativeName) {}
