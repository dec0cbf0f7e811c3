/*
 * Locale variant that reads its own Messages_zh.xml catalog.
 */
package com.fensalor.web.resources;

public class Messages_zh extends Messages {}
