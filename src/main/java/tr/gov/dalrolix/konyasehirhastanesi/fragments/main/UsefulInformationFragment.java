/*
 * Shows the useful-information screen, whose two cards post MainPageEvent values on the default
 * EventBus. The hospital card requests the hospital detail page and the pharmacy card requests the
 * pharmacy page.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

public class UsefulInformationFragment extends Fragment
{
    public static UsefulInformationFragment newInstance()
    {
        return new UsefulInformationFragment();
    }

    /**
     * Each listener only posts an event and keeps no fragment state.
     */
    private void setupClickListeners(View v)
    {
        v.findViewById(R.id.card_view_hospital).setOnClickListener(view ->
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.HOSPITALDETAIL)));

        v.findViewById(R.id.card_view_pharmacy).setOnClickListener(view ->
                EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACY)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The listeners are bound on every inflate, since the fragment keeps no reference to its
        // views.
        View v = inflater.inflate(R.layout.fragment_useful_information, container, false);
        setupClickListeners(v);
        return v;
    }
}
