/*
 * Three plain states for a user, carrying no data or behaviour.
 */
package com.obrira.koala.entity.meta;

public enum UserState {
    NORMAL,
    HANG, //离职
    CANCEL
}
