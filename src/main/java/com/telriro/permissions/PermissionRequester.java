/*
 * Requests one runtime permission for an activity and reports the outcome through four optional
 * handlers, set with chained setters. requestPermission answers at once when the permission is
 * already held, may first hand control to the rationale handler, and otherwise launches the system
 * request, whose result returns through handleResult. A rationale-shown flag kept by the base
 * class links the two paths: it is raised when the rationale handler runs and cleared after every
 * result.
 */
package com.telriro.permissions;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import logging.DiagnosticLog;

import helpers.PermissionHelper;

public final class PermissionRequester extends BasePermissionRequester {
    private final String permission;
    private final ActivityResultLauncher<String> launcher;
    private Function1<? super PermissionRequester, Unit> onGranted;
    private Function1<? super PermissionRequester, Unit> onDenied;
    private Function2<? super PermissionRequester, ? super Boolean, Unit> onPermanentDenial;
    private Function1<? super PermissionRequester, Unit> onRationale;

    public PermissionRequester(AppCompatActivity activity, String permission) {
        super(activity);
        this.permission = permission;
        // AndroidX requires this registration before the activity is started, so the requester
        // must be built early, such as in onCreate or as a field initializer.
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> handleResult(isGranted));
    }

    @Override
    protected ActivityResultLauncher<?> getLauncher() {
        return launcher;
    }

    public final PermissionRequester setOnDenied(Function1<? super PermissionRequester, Unit> action) {
        onDenied = action;
        return this;
    }

    /**
     * These Java overloads wrap plain callbacks in adapters; whichever setter is called last for a
     * handler replaces any earlier one.
     */
    public final PermissionRequester setOnDenied(PermissionHelper.Callback<PermissionRequester> action) {
        return setOnDenied(new DeniedActionAdapter(action));
    }

    public final PermissionRequester setOnGranted(Function1<? super PermissionRequester, Unit> action) {
        onGranted = action;
        return this;
    }

    public final PermissionRequester setOnGranted(PermissionHelper.Callback<PermissionRequester> action) {
        return setOnGranted(new GrantedActionAdapter(action));
    }

    public final PermissionRequester setOnPermanentDenial(Function2<? super PermissionRequester, ? super Boolean, Unit> action) {
        onPermanentDenial = action;
        return this;
    }

    public final PermissionRequester setOnPermanentDenial(PermissionHelper.BiCallback<PermissionRequester, Boolean> action) {
        return setOnPermanentDenial(new PermanentDenialAdapter(action));
    }

    public final PermissionRequester setOnRationale(Function1<? super PermissionRequester, Unit> action) {
        onRationale = action;
        return this;
    }

    public final PermissionRequester setOnRationale(PermissionHelper.Callback<PermissionRequester> action) {
        return setOnRationale(new RationaleActionAdapter(action));
    }

    public void requestPermission() {
        // When the permission is already granted, the granted handler runs directly and no system
        // dialog is shown.
        if (PermissionHelper.Checker.check(getActivity(), permission)) {
            if (onGranted != null) {
                onGranted.invoke(this);
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) &&
                !isRationaleShown() &&
                onRationale != null) {
            // Raising the flag first means a second requestPermission call, for example from the
            // rationale handler, skips this branch and launches the request.
            setRationaleShown(true);
            if (onRationale != null)
                onRationale.invoke(this);
        } else {
            try {
                launcher.launch(permission);
            } catch (Throwable error) {
                // A failed launch is logged and treated as an ordinary denial.
                DiagnosticLog.log(error);
                if (onDenied != null) {
                    onDenied.invoke(this);
                }
            }
        }
    }

    // A denial that still allows a rationale is an ordinary denial; otherwise it is permanent.
    private void handleResult(boolean isGranted) {
        if (isGranted) {
            if (onGranted != null)
                onGranted.invoke(this);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                if (onDenied != null)
                    onDenied.invoke(this);
            } else {
                // The flag tells whether a rationale was shown in this cycle: if one was, the
                // handler gets false, otherwise true.
                if (onPermanentDenial != null)
                    onPermanentDenial.invoke(this, !isRationaleShown());
            }
        }
        // Clearing the flag lets a rationale be shown again on the next request.
        setRationaleShown(false);
    }
}
