package com.renrilin.backup;

/** What an entity tells about the data key of its archive when asking for it. */
public class DataKeyInfo {
}
