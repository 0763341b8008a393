/*
 * Route preference values, stored by name under the mode key, with AUTO as fallback.
 */
package ru.valtanor.crm;

public enum RouteMode {AUTO, PRIMARY, RESERVE}
