/*
 * Three ways to open the app; handleLaunchIntent stores and reads them by name.
 */
package ru.valtanor.crm;

public enum LaunchMode { CHOOSE, EMBEDDED, CHROME }
