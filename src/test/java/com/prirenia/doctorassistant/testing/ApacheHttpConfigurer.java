package com.prirenia.doctorassistant.testing;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all 15 ships a 22-class stub of org.apache.http (SSLSocketFactory, scheme.*, params.*) that the
 * Robolectric sandbox prefers over httpclient 4.5.14's copies, giving IncompatibleClassChangeError.
 * Loading org.apache.http.* outside the sandbox (system class loader = httpclient/httpmime jars) fixes it.
 * The server stand-in (com.prirenia.doctorassistant.stubserver) loads outside the sandbox too, so
 * one server and its state serve every sandbox in the JVM (see TestServer).
 * Registered in META-INF/services/org.robolectric.config.AndroidConfigurer, so tests keep plain
 * @RunWith(RobolectricTestRunner.class).
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {
    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("com.prirenia.doctorassistant.stubserver.");
    }
}
