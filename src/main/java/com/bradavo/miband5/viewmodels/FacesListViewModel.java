/*
 * Keeps a faces screen's filter state and exposes `faces` as live data that is rebuilt from the
 * repository whenever `changeEvent` receives a value. `FacesLoader` turns each value into a new
 * paging pipeline. A paging source factory feeds paged live data, which is converted to a buffered
 * flow, cached in the view model's coroutine scope and shared through a started job.
 * `resetFilters` and `b` clear in-memory lists and overwrite the stored filter preferences, but
 * only `resetFilters` writes `changeEvent` and `filtersChanged`.
 */
package com.bradavo.miband5.viewmodels;

import ac.b_2;
import ac.f0_2;
import ac.h0_2;
import ac.j0_2;
import ac.l0_2;
import ac.n_2;
import ac.o0_2;
import ac.p0_2;
import ac.r0_2;

import androidx.lifecycle.a1_2;
import androidx.lifecycle.b1_2;
import androidx.lifecycle.c1_2;
import androidx.lifecycle.i0_2;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.o_2;
import androidx.lifecycle.r_2;

import b5.d_2;

import faces.FacesPagingSourceFactory;
import faces.FacesRepository;

import filters.FilterOption;

import h1.b0_2;
import h1.m_2;
import h1.r1_2;
import h1.s1_2;
import h1.t1_2;
import h1.v0_2;
import h1.v2_2;
import h1.z_2;

import java.util.ArrayList;

import ob.l_2;
import ob.q_2;

import pb.j_2;
import pb.k_2;

import prefs.PreferenceStore;

import xb.a0_2;
import xb.h1_2;
import xb.p1_2;
import xb.v_2;

public final class FacesListViewModel extends b1_2
{
    public final FacesRepository repository;
    public final PreferenceStore preferences;
    public FilterOption sortingFilter;
    public FilterOption categoryFilter;
    public int currentPage = 0;
    public ArrayList<String> langList = new ArrayList<>();
    public ArrayList<String> typeList = new ArrayList<>();
    public ArrayList<String> selectedTags = new ArrayList<>();
    public final k0_2<Boolean> filtersChanged = new k0_2<>();
    public final k0_2<String> changeEvent = new k0_2<>("0");
    public final i0_2 faces;

    public FacesListViewModel(FacesRepository repository, PreferenceStore preferences)
    {
        super();
        this.repository = repository;
        this.preferences = preferences;
        // Reloads the faces every time a change event is posted.
        FacesLoader loader = new FacesLoader();
        i0_2 mediator = new i0_2<>();
        mediator.a(changeEvent, new a1_2(loader, mediator));
        this.faces = mediator;
    }

    // Builds the paged faces flow, caches it in the view model scope and shares it lazily as live data.
    private final class FacesLoader extends k_2 implements l_2
    {
        FacesLoader()
        {
            super(1);
        }

        @Override
        public final Object invoke(Object input)
        {
            String changed = (String) input;
            FacesListViewModel model = FacesListViewModel.this;
            FacesRepository repository = model.repository;
            t1_2 config = new t1_2();
            // Each call builds the whole pipeline again around a new `FacesPagingSourceFactory`
            // over the same repository, whatever string arrived.
            FacesPagingSourceFactory pagingSourceFactory = new FacesPagingSourceFactory(repository);
            // The factory is wrapped in `r1_2` when it is a `v2_2` and in `s1_2` otherwise, and
            // the wrapper is what `v0_2` receives as its source factory.
            l_2 sourceFactory = (Object) pagingSourceFactory instanceof v2_2 ? new r1_2(pagingSourceFactory) : new s1_2(pagingSourceFactory, null);
            androidx.lifecycle.j_2 pagedLiveData = r_2.f(new v0_2<>(sourceFactory, null, config).f);
            a0_2 scope = c1_2.l(model);
            o_2 liveDataFlow = new o_2(pagedLiveData, null);
            gb.g_2 emptyContext = gb.g_2.s;
            zb.a_2 suspend = zb.a_2.SUSPEND;
            ac.f_2 bufferedFlow = c1_2.d(new b_2<>(liveDataFlow, emptyContext, -2, suspend), -1);
            ac.f_2 cachedInput = b0_2.a(bufferedFlow, new h1.k_2(null, scope));
            h1.l_2 cacheStep = new h1.l_2(null);
            z_2 cachedFlow = new z_2(cachedInput, (q_2) cacheStep, null);
            h0_2 sharedSource = new h0_2<>(cachedFlow);
            h1.j_2 pagingFlow = new h1.j_2(sharedSource);
            m_2 startStep = new m_2(null);
            n_2 startedFlow = new n_2(startStep, pagingFlow);
            h1.n_2 eachStep = new h1.n_2(null);
            ac.m_2 upstream = new ac.m_2(startedFlow, eachStep);
            r0_2 started = p0_2.a_2.b;
            int defaultCapacity = zb.f_2.a_2.b;
            // Takes the larger of 1 and the default capacity, minus one: a default of 1 or less
            // gives 0, and a default of 10 gives 9.
            int bufferCapacity = (1 >= defaultCapacity ? 1 : defaultCapacity) - 1;
            o0_2 sharingConfig;
            sharing:
            {
                // When upstream is a `bc.f_2` whose `f()` returns a source flow, sharing reads
                // from that source directly and takes its capacity, overflow policy and context
                // instead of the outer ones.
                if ((Object) upstream instanceof bc.f_2)
                {
                    bc.f_2 channelFlow = (bc.f_2) (Object) upstream;
                    ac.f_2 sourceFlow = channelFlow.f();
                    if (sourceFlow != null)
                    {
                        zb.a_2 overflow = channelFlow.u;
                        int capacity = channelFlow.t;
                        // Any capacity other than -3, -2 or 0 is used as is, so 5 stays 5. A
                        // capacity of 0, or -3/-2 with a non-SUSPEND overflow, gives 0. -3 or -2
                        // with SUSPEND keeps the value computed above.
                        if (capacity != -3 && capacity != -2 && capacity != 0)
                        {
                            bufferCapacity = capacity;
                        }
                        else if (overflow != suspend || capacity == 0)
                        {
                            bufferCapacity = 0;
                        }
                        gb.f_2 context = channelFlow.s;
                        sharingConfig = new o0_2<>(bufferCapacity, context, overflow, sourceFlow);
                        // Leaving the labelled block skips the fallback below, which shares
                        // upstream itself with the empty context and SUSPEND.
                        break sharing;
                    }
                }
                sharingConfig = new o0_2<>(bufferCapacity, emptyContext, suspend, upstream);
            }
            j0_2 sharedFlow = l0_2.b(1, sharingConfig.b, sharingConfig.c);
            ac.f_2 sharingUpstream = sharingConfig.a;
            d_2 initialValue = l0_2.s;
            int startMode;
            if (j_2.a(started, p0_2.a_2.a))
            {
                startMode = 1;
            }
            else
            {
                startMode = 4;
            }
            ac.z_2 sharingBlock = new ac.z_2(started, sharingUpstream, sharedFlow, initialValue, null);
            gb.f_2 coroutineContext = v_2.b(scope, sharingConfig.d);
            p1_2 job;
            if (startMode == 2)
            {
                job = new h1_2(coroutineContext, sharingBlock);
            }
            else
            {
                job = new p1_2(coroutineContext, true);
            }
            job.q0(startMode, job, sharingBlock);
            return r_2.f(new f0_2<>(sharedFlow, job));
        }
    }

    /**
     * Clears both language and type lists, stores them and zeroes the stored category and sorting
     * indexes, then writes "changed" to `changeEvent` and marks `filtersChanged` true.
     */
    public final void resetFilters()
    {
        PreferenceStore preferences = this.preferences;
        this.langList.clear();
        this.typeList.clear();

        // Any exception from a store or a `setValue` is printed to standard output and swallowed.
        // The steps after the failing one do not run, so the change event may never be sent.
        try
        {
            preferences.putList("langList", this.langList);
            preferences.putList("typeList", this.typeList);
            preferences.putList("selectedTags", this.typeList);
            // `putInt` takes the value first and the key second; 0 is written as the index for
            // both category and sorting.
            preferences.putInt(0, "selectedCategory");
            preferences.putInt(0, "sorting");
            this.changeEvent.setValue("changed");
            this.filtersChanged.setValue(Boolean.valueOf(true));
        }
        catch (Exception exception)
        {
            String message = exception.getMessage();
            System.out.println(message);
        }

    }

    /**
     * Unlike `resetFilters`, this leaves `langList` and its stored copy untouched and writes
     * neither `changeEvent` nor `filtersChanged`, so it triggers no reload of `faces`.
     */
    @Override
    public final void b()
    {
        PreferenceStore preferences = this.preferences;
        this.typeList.clear();

        try
        {
            preferences.putList("typeList", this.typeList);
            preferences.putList("selectedTags", this.typeList);
            preferences.putInt(0, "selectedCategory");
            preferences.putInt(0, "sorting");
        }
        catch (Exception exception)
        {
            String message = exception.getMessage();
            System.out.println(message);
        }

    }
}
