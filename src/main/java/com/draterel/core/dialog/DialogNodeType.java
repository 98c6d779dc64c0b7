package com.draterel.core.dialog;

/** Dialog node type. */
public enum DialogNodeType {
    TEXT,
    CHOICE,
    INPUT
}
