/*
 * Records dated user-agent heartbeats and hands them out as one compressed payload.
 * recordHeartBeat stores the current time and user agent on the background executor. getPayload,
 * also on the executor, drains the stored heartbeats into JSON, gzips it and Base64-encodes it.
 * checkHeartBeat asks the store whether a global heartbeat is due. All three hold the service's
 * own monitor while they use the store, so their store work does not interleave, and both executor
 * paths skip the store while the device user is locked.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import a5.Background;

import b5.Component;
import b5.Dependency;
import b5.Qualified;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import i6.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import w4.FirebaseApp;

import y5.Provider;

public class HeartBeatService implements HeartBeatPayloadSource, HeartBeatChecker {
    private final Context context;
    private final Executor executor;
    private final Set<HeartBeatSource> sources;
    private final Provider<HeartBeatStore> storage;
    private final Provider<UserAgentPublisher> userAgentProvider;

    private HeartBeatService(Context context, String persistenceKey, Set<HeartBeatSource> sources, Provider<UserAgentPublisher> userAgentProvider, Executor executor) {
        // Each storage.get() builds a new HeartBeatStore over the same context and persistence
        // key, so no store object is kept between calls.
        this(() -> new HeartBeatStore(context, persistenceKey), sources, executor, userAgentProvider, context);
    }

    public static Component<HeartBeatService> getComponent() {
        Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        // Registers the service under its own type and both interfaces. Of the FirebaseApp only
        // the persistence key is read, and the executor is the one qualified with Background.
        return Component.builder(HeartBeatService.class, HeartBeatPayloadSource.class, HeartBeatChecker.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatSource.class)).add(Dependency.requiredProvider(UserAgentPublisher.class)).add(Dependency.required(backgroundExecutor)).factory(container -> new HeartBeatService(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(), container.setOf(HeartBeatSource.class), container.getProvider(UserAgentPublisher.class), (Executor) container.get(backgroundExecutor))).build();
    }

    @Override // app.heartbeat.HeartBeatPayloadSource
    public Task<String> getPayload() {
        // While the user is locked, the task resolves at once to an empty string and the store is
        // neither read nor cleared.
        return !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult("") : Tasks.call(this.executor, () -> {
            synchronized (this) {
                HeartBeatStore heartBeatStore = this.storage.get();
                List<HeartBeatData> heartBeats = heartBeatStore.getAllHeartBeats();
                // The store is cleared right after it is read, so a later call does not return the
                // same heartbeats again.
                heartBeatStore.deleteAllHeartBeats();
                JSONArray jSONArray = new JSONArray();
                for (HeartBeatData heartBeat : heartBeats) {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("agent", heartBeat.getUserAgent());
                    jSONObject.put("dates", new JSONArray(heartBeat.getUsedDates()));
                    jSONArray.put(jSONObject);
                }
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("heartbeats", jSONArray);
                // The result has the shape
                // {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}, with one array entry
                // per stored heartbeat.
                jSONObject2.put("version", "2");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The streams nest so that the JSON bytes are gzipped and the gzip output is
                // Base64-encoded into the byte buffer. The inner block closes first, so the gzip
                // trailer is written before the Base64 stream flushes its final characters, and
                // only then is the buffer read.
                try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11)) {
                    try (OutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                        gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                    }
                }
                return byteArrayOutputStream.toString("UTF-8");
            }
        });
    }

    @Override // app.heartbeat.HeartBeatChecker
    public synchronized HeartBeatChecker.HeartBeatType checkHeartBeat(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatStore heartBeatStore = this.storage.get();
        // GLOBAL is returned only after the store approves the current time and
        // postHeartBeatCleanUp has run. The argument is not consulted, and this method does not
        // return SDK or COMBINED.
        if (heartBeatStore.shouldSendGlobalHeartBeat(currentTimeMillis)) {
            heartBeatStore.postHeartBeatCleanUp();
            return HeartBeatChecker.HeartBeatType.GLOBAL;
        }
        return HeartBeatChecker.HeartBeatType.NONE;
    }

    public Task<Void> recordHeartBeat() {
        // Resolves to null without storing anything when no HeartBeatSource is registered or the
        // user is locked. Otherwise the timestamp and the current user agent are stored on the
        // executor.
        return this.sources.size() <= 0 ? Tasks.forResult(null) : !UserManagerCompat.isUserUnlocked(this.context) ? Tasks.forResult(null) : Tasks.call(this.executor, () -> {
            synchronized (this) {
                this.storage.get().storeHeartBeat(System.currentTimeMillis(), this.userAgentProvider.get().getUserAgent());
            }
            return null;
        });
    }

    /**
     * Takes the store provider directly. The private constructor delegates here and passes its
     * context both to the store lambda and to this field.
     */
    HeartBeatService(Provider<HeartBeatStore> storage, Set<HeartBeatSource> sources, Executor executor, Provider<UserAgentPublisher> userAgentProvider, Context context) {
        this.storage = storage;
        this.sources = sources;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
