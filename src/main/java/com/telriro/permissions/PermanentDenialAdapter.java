/*
 * Adapts a two-argument PermissionHelper.BiCallback into a Kotlin Function2 stored as
 * PermissionRequester's permanent-denial handler; invoke casts both arguments and forwards them.
 */
package com.telriro.permissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import helpers.PermissionHelper;

final class PermanentDenialAdapter extends Lambda implements Function2 {
    final PermissionHelper.BiCallback<PermissionRequester, Boolean> action;


    PermanentDenialAdapter(PermissionHelper.BiCallback<PermissionRequester, Boolean> action) {
        super(2);
        this.action = action;
    }

    public final void accept(PermissionRequester p, boolean b) {
        action.accept(p, b);
    }

    @Override
    public Object invoke(Object o, Object o1) {
        // Unboxing into accept's boolean parameter means a null second argument throws
        // NullPointerException.
        accept((PermissionRequester) o, (Boolean) o1);
        return Unit.INSTANCE;
    }
}
