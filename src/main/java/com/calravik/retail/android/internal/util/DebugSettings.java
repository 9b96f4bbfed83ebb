/*
 * Static checks that decide debug behaviour: whether the running package has a given name, whether
 * the app's DebugLogProvider component is declared exported, and whether the package is one of
 * three fixed names. The provider check fetches the provider info reflectively and returns false
 * on any failure. It logs every failure except a component that is not declared.
 */
package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.calravik.retail.android.DebugLogProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DebugSettings {
    public static boolean isPackageNamed(Context context, String packageName) {
        try {
            // Any exception from the context becomes false instead of reaching the caller.
            return context.getPackageName().equals(packageName);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDebugProviderExported(Context context)
    {
        PackageManager pm = context.getPackageManager();

        try
        {
            // Because getProviderInfo is looked up and invoked reflectively, its checked
            // NameNotFoundException arrives wrapped in InvocationTargetException.
            Method getProviderInfoMethod = PackageManager.class.getMethod(
                    "getProviderInfo",
                    ComponentName.class,
                    int.class);

            Object providerInfo = getProviderInfoMethod.invoke(
                    pm,
                    new ComponentName(context, DebugLogProvider.class),
                    PackageManager.GET_META_DATA
            );

            if (providerInfo == null) return false;

            // we know that the object is of type android.content.pm.ProviderInfo - so we can get the "exported"-field

            return providerInfo.getClass().getField("exported").getBoolean(providerInfo);
        } catch (InvocationTargetException ex) {
            // A provider that is not declared is an expected outcome and returns false without
            // logging; any other wrapped failure is logged first.
            if (!(ex.getTargetException() instanceof PackageManager.NameNotFoundException)) {
                Logger.logError(
                        context,
                        "DebugSettingsHelper",
                        "Cannot determine whether provider is available",
                        ex);
            }
            return false;
        } catch (Exception ex) {
            Logger.logError(
                    context,
                    "DebugSettingsHelper",
                    "Cannot determine whether provider is available",
                    ex);
            return false;
        }
    }

    public static boolean isTestApp(Context context) {
        // Stops at the first match; every other package name gives false.
        return isPackageNamed(context, "com.calravik.retail.android.testapp") ||
                isPackageNamed(context, "com.calravik.retail.android.example") ||
                isPackageNamed(context, "com.calravik.retail.android.example.dev");
    }
}
