/*
 * Builds one ViewPager page per NavigationStep. FragmentStatePagerAdapter lets off-screen pages be
 * destroyed and later rebuilt from their position. Each page is an InfoFragment for the step,
 * titled by the step's id. Each page also carries a callback that posts a MainPageEvent through
 * the default EventBus.
 */
package app.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.map.callback.CompletionCallback;
import app.map.model.NavigationStep;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.InfoFragment;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

public class PharmacyPagerAdapter extends FragmentStatePagerAdapter {

    private List<NavigationStep> items;

    public PharmacyPagerAdapter(FragmentManager fm, List<NavigationStep> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getId();
    }

    @Override
    public Fragment getItem(int position) {

        if (items != null) {
            // The callback reads items.get(position) when it runs, not when the page is built. It
            // posts a PHARMACYDETAIL MainPageEvent with that step.
            CompletionCallback callback = new CompletionCallback() {
                @Override
                public void onFinished() {
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACYDETAIL, items.get(position)));
                }
            };
            NavigationStep step = items.get(position);
            // The second text joins the step's label and icon with " - ", so label A and icon B
            // give "A - B".
            return InfoFragment.newInstance(step.getId(), step.getLabel() + " - " + step.getIcon(), step.getSubtitle(), callback, true);
        }
        return null;
    }
}
