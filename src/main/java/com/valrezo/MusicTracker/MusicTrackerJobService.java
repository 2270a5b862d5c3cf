package com.valrezo.MusicTracker;

public class MusicTrackerJobService extends r2.a_2{
    @Override
    protected h2.l_2 b() {
        return ScrobbleManager.getJobManager();
    }
}
