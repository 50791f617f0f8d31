package com.galnovel.csj;

import java.lang.annotation.Documented;

/** Marks code that needs at least the given Android API level. */
@Documented
public @interface MinApi {
    int api();
}
