/*
 * Adapts a PermissionHelper.Callback into the Kotlin Function1 that PermissionRequester runs when
 * it shows a rationale instead of launching the request.
 */
package com.telriro.permissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import helpers.PermissionHelper;

final class RationaleActionAdapter extends Lambda implements Function1 {
    final PermissionHelper.Callback<PermissionRequester> action;

    RationaleActionAdapter(PermissionHelper.Callback<PermissionRequester> action) {
        // Arity 1 matches the single argument that invoke takes.
        super(1);
        this.action = action;
    }

    public final void accept(PermissionRequester p) {
        action.accept(p);
    }

    @Override
    public Object invoke(Object o) {
        accept((PermissionRequester) o);
        return Unit.INSTANCE;
    }
}
