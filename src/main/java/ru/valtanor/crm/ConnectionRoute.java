/*
 * Names the connection routes; button handlers pass PRIMARY and YANDEX to startRoute.
 */
package ru.valtanor.crm;

public enum ConnectionRoute {
    PRIMARY,
    YANDEX,
    OFFLINE
}
