/*
 * Builds the onboarding pages once, at construction, from the cached notice and hands them to a
 * view pager by index.
 */
package torvito.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

import java.util.ArrayList;

public class BoardingAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public BoardingAdapter(FragmentManager fm) {
        super(fm);

        NoticeResponse noticeResponse = NoticeBackend.getNotice();

        // With a notice and is_police false the pages are BoardingFragment 0, BoardingFragment 1
        // and WelcomeFragment 2. With is_police true only WelcomeFragment 2 is added, and with no
        // notice only WelcomeFragment 0.
        for (int i = 0; i < 3; i++) {

            if (i == 2 || noticeResponse == null) {
                fragments.add(WelcomeFragment.newInstance(i));
                // The return ends the constructor, so the welcome page is always the last page.
                return;
            }

            if (!noticeResponse.is_police) {
                fragments.add(BoardingFragment.newInstance(i));
            }
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated
        return POSITION_NONE;
    }
}
