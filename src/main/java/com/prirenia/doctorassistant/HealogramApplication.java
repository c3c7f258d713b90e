/*
 * Initializes app-wide services once per process: the file downloader, Bugsnag with a release
 * stage, Crashlytics, Realm's default configuration, Stetho in debuggable builds, icon fonts,
 * saved breadcrumbs and the activity lifecycle tracker.
 */
package com.prirenia.doctorassistant;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDex;

import com.bugsnag.android.Bugsnag;
import com.crashlytics.android.Crashlytics;
import com.downloader.PRDownloader;
import com.facebook.stetho.Stetho;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.uphyca.stetho_realm.RealmInspectorModulesProvider;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import org.droidparts.util.AppUtils;

public class HealogramApplication extends Application {
    /**
     * Null until onCreate assigns it below, before restoreBreadcrumbs is given it.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        PRDownloader.initialize(getApplicationContext());

        //Bugsnag integration for error tracking
        Bugsnag.init(this);
        Bugsnag.setMaxBreadcrumbs(200);

        // Only a version name of exactly debug gives the development stage; every other name
        // reports as production.
        if(AppUtils.getVersionName(this,false).equals("debug")){
            Bugsnag.setReleaseStage("development");
        } else {
            Bugsnag.setReleaseStage("production");
        }

        //Crashlytics integration for error tracking & analytics
        Fabric.with(this, new Crashlytics());

        HealogramApplication.context = getApplicationContext();

        Realm.init(this);
        // Realm.init must run before the default configuration is set.
        Realm.setDefaultConfiguration(RealmUtils.getInitialRealmConfiguration());

        // Stetho follows the manifest's debuggable flag, not the version-name check used for
        // Bugsnag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Stetho.initialize(Stetho.newInitializerBuilder(this)
                            .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                            .enableWebKitInspector(RealmInspectorModulesProvider.builder(this).build())
                            .build()
            );
        }

        Utils.restoreBreadcrumbs(context);
        // Until this registration the lifecycle counters stay at zero, so the app reads as not in
        // the foreground.
        this.registerActivityLifecycleCallbacks(new HealogramLifecycleHandler());

        Iconify.with(new FontAwesomeModule())
                .with(new IoniconsModule());
    }
}
