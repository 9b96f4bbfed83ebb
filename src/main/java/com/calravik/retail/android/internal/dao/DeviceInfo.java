/*
 * Reports app, OS, device and cross-platform framework details, using PackageManager, the Build
 * constants and class probing by reflection. Each getter catches lookup failures or checks for
 * null, and returns a default string instead of throwing. The two feature flags, filter
 * notifications and geotriggers, are answered through getReceiverClass, which resolves the app's
 * own broadcast receivers for an action suffix.
 */
package com.calravik.retail.android.internal.dao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.internal.data.AppDetails;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;
import com.calravik.retail.android.internal.util.ReceiverUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class DeviceInfo implements AppDetails {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    @Override
    public final String getAppName() {
        String pkg = context.getPackageName();

        // Any failure, such as the package not being found, is swallowed, and the method returns
        // "unknown: " followed by the package name.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);

            CharSequence applicationName = context.getPackageManager().getApplicationLabel(info);
            if (applicationName != null) {
                return applicationName.toString();
            }
        } catch (Exception e) {}

        return "unknown: " + pkg;
    }


    @Override
    public final String getAppVersion() {
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pkg.versionName != null) {
                return pkg.versionName;
            }
        } catch (Exception e) {}

        return "unknown";
    }

    @Override
    public final String getOsVersion() {
        if (Build.VERSION.RELEASE != null) {
            return Build.VERSION.RELEASE;
        } else {
            return "unknown";
        }
    }

    // Detects the cross-platform framework by probing for its classes; later matches win.
    @Override
    public final String getFramework() {
        String name = "native";
        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            name = "cordova";
        } catch (Exception e) {}

        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            name = "appcelerator";
        } catch (Exception e) {}

        try {
            Class.forName("mono.android.Runtime");
            name = "xamarin";
        } catch (Exception e) {}

        return name;
    }

    @Override
    public final String getFrameworkVersion() {
        // The probes run in order and each success overwrites the value, so the last framework
        // found decides the result; if none is found, the result is an empty string.
        String version = "";

        try {
            final Class<?> cordovaWebView = Class.forName("org.apache.cordova.CordovaWebView");
            final String field = "CORDOVA_VERSION";
            final Field cordovaVersionField = cordovaWebView.getField(field);
            // CORDOVA_VERSION is read as a field value from the class object; a failed lookup or
            // cast falls through to the next probe.
            version = (String) cordovaVersionField.get(cordovaWebView);
        } catch (Throwable ignored) { }

        try {
            final Class<?> clazz = Class.forName("ti.modules.titanium.TitaniumModule");
            final Method getVersion = clazz.getMethod("getVersion");
            // Titanium's version is read by creating the module and calling getVersion on it;
            // catching Throwable also covers linkage and instantiation errors.
            version = (String) getVersion.invoke(clazz.newInstance());
        } catch (Throwable ignored) { }

        try {
            Class.forName("mono.android.Runtime");
            // For Xamarin only a marker string is reported, because no version is read.
            version = "unknown mono version";
        } catch (Throwable ignored) { }

        return version;
    }

    @Override
    public final String getManufacturer() {
        if (Build.MANUFACTURER != null) {
            return Build.MANUFACTURER;
        } else {
            return "unknown";
        }
    }

    @Override
    public final String getModel() {

        if (Build.MODEL != null) {
            String model = Build.MODEL;
            String manufacturer = getManufacturer();

            // Strips a leading manufacturer name from the model, for example manufacturer "ABC"
            // and model "ABC X1" give "X1". The match is case-sensitive, so "abc X1" is returned
            // unchanged.
            if (model.startsWith(manufacturer)) {
                return model.substring(manufacturer.length()).trim();
            } else {
                return model;
            }
        } else {
            return "unknown";
        }
    }

    @Override
    public final boolean isFilterNotificationsEnabled() {
        return !getReceiverClass("plot.FilterNotifications").isAbsent();
    }

    @Override
    public final boolean hasCustomNotificationHandler() {
        // A custom handler counts as present when at least one open-notification receiver is
        // registered.
        return ReceiverUtils.countOpenNotificationReceivers(context) > 0;
    }

    @Override
    public final boolean isGeotriggersEnabled() {
        return !getReceiverClass("plot.HandleGeotriggers").isAbsent();
    }

    // Returns none when more than one receiver is registered for the action.
    @Override
    public final Option<Class<?>> getReceiverClass(String suffix) {
        final PackageManager packageManager = context.getPackageManager();
        final String receiverName = ReceiverUtils.fullReceiverAction(context, suffix);

        final Intent testIntent = new Intent(receiverName);
        // Limiting the intent to the app's own package keeps receivers of other apps out of the
        // query.
        testIntent.setPackage(context.getPackageName());

        final List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(testIntent, 0);

        Class<?> clazz = null;

        try {
            for (ResolveInfo info : receivers) {
                // Each receiver class is loaded before the duplicate check, so a missing class
                // returns none even if it is the second entry.
                final Class<?> receiver = Class.forName(info.activityInfo.name);
                if (clazz != null) {
                    Logger.logDebug(context, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", suffix);
                    return NoneOption.getInstance();
                }
                clazz = receiver;
            }
        } catch (ClassNotFoundException cle) {
            cle.printStackTrace();
            return NoneOption.getInstance();
        }

        return Options.of(clazz);
    }

    @Override
    public final String getPlatform() {
        return "Android";
    }
}
