/*
 * Shows two swipeable pages in R.id.pager: page 0 is FirstFragment and page 1 is SecondFragment.
 * FragmentPagerAdapter calls getItem only for positions it has no fragment for yet.
 */
package areon.vixi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The chat screen: FirstFragment (the rooms) and SecondFragment (the chat) as two pages.
 */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return new FirstFragment();
                // Every position other than 0 gets the chat page; getCount limits the positions to
                // 0 and 1.
                return new SecondFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
