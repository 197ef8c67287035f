/*
 * Gives a single-container fragment stack for activities that show their screens inside the
 * mainFrame view. historyFragment mirrors the fragments currently added there, oldest first, and
 * each navigation method updates the fragment manager and the list together. Push methods add on
 * top, pop and backToFirst remove from the top, setFragment swaps everything for one fragment, and
 * two methods remove older fragments 700 ms later on a Handler. The back key and an empty pop both
 * go to BBMainActivity.backAction, and only when the activity is a BBMainActivity.
 */
package fr.telvovio.bbbrowser.activities;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.telvovio.bbbrowser.R;

import java.util.ArrayList;

public class BBCustomActivity extends FragmentActivity {

    /**
     * Navigation stack in display order: index 0 is the bottom fragment and the last entry is the
     * one on top. Every method except onCreate reads it, so none of them may run before onCreate.
     */
    public ArrayList<Fragment> historyFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyFragment = new ArrayList<>();
    }

    /**
     * Commits with commitAllowingStateLoss, so the call does not throw when the activity state has
     * already been saved, as can happen when it runs from a delayed Runnable.
     */
    public void removeFragment(final Fragment fragment) {

        final FragmentManager manager = getSupportFragmentManager();

        final FragmentTransaction ft = manager.beginTransaction();

        ft.remove(fragment);

        historyFragment.remove(fragment);

        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        back();
    }


    public void pushFragment(final Fragment newFragment, final boolean animated) {

        // Skips the push when the top fragment has the same class as the new one, so pushing the
        // same screen twice leaves a single copy. The list must hold at least one fragment here.
        if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(newFragment.getClass().getName())) {

            final FragmentManager manager = getSupportFragmentManager();

            final FragmentTransaction ft = manager.beginTransaction();

            if(animated) {

                ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
            }

            ft.add(R.id.mainFrame, newFragment);

            ft.commit();

            historyFragment.add(newFragment);
        }
    }

    /**
     * Adds the new fragment over the current one and removes the old one only after 700 ms. For
     * example, with [A, B] and C, the list becomes [A, B, C] and then, if C is still listed, B is
     * removed and it becomes [A, C].
     */
    public void replaceFragment(final Fragment newFragment, final boolean animated) {

        final FragmentManager manager = getSupportFragmentManager();

        final FragmentTransaction ft = manager.beginTransaction();

        if(animated) {

            ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }

        ft.add(R.id.mainFrame, newFragment);

        ft.commit();

        historyFragment.add(newFragment);

        if (historyFragment != null && historyFragment.size() > 1) {

            // The entry is read when the removal is posted, so a push within those 700 ms does
            // not change which fragment is removed, and a pop of the new fragment keeps it.
            final Fragment f = historyFragment.get(historyFragment.size() - 2);

            // A no-argument Handler binds to the calling thread's Looper, so this method must be
            // called from a thread that has one, normally the main thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (historyFragment.contains(newFragment)) {

                        removeFragment(f);
                    }

                }

            }, 700);

        }

    }

    public void backToFirst(final boolean animated) {

        if (historyFragment.size() > 1) {

            final FragmentManager manager = getSupportFragmentManager();

            final FragmentTransaction ft = manager.beginTransaction();

            if(animated) {

                ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            // Removes every fragment above index 0 in a single transaction. For example, [A, B, C]
            // loses C and B and keeps [A].
            for (int i = historyFragment.size() - 1; i > 0; i--) {

                ft.remove(historyFragment.get(i));
            }

            final Fragment f = historyFragment.get(0);

            historyFragment.clear();

            historyFragment.add(f);

            ft.commit();

            if (historyFragment.size() > 0) {

                // onResume is called by hand because removing the fragments above it gives the
                // bottom fragment no lifecycle callback of its own.
                historyFragment.get(historyFragment.size() - 1).onResume();
            }

        }
    }

    public void pushFragmentAndRemoveOther(final Fragment newFragment, final boolean animated) {

        if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(newFragment.getClass().getName())) {

            final FragmentManager manager = getSupportFragmentManager();

            final FragmentTransaction ft = manager.beginTransaction();

            if(animated) {

                ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
            }

            ft.add(R.id.mainFrame, newFragment);

            ft.commit();

            historyFragment.add(newFragment);
        }


        final Handler handler = new Handler();

        // The cleanup is scheduled even when the push was skipped as a duplicate, so any stack
        // taller than one is cut down to its top entry.
        if (historyFragment.size() > 1) {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The list is read when the Runnable runs, so whichever fragment is on top
                    // after 700 ms is the one kept. Each older entry is removed in its own
                    // transaction.
                    final Fragment f = historyFragment.get(historyFragment.size() - 1);

                    for (int iii = 0; iii <= historyFragment.size() - 1; iii++) {

                        if (iii != historyFragment.size() - 1) {

                            final FragmentManager manager = getSupportFragmentManager();

                            final FragmentTransaction ft = manager.beginTransaction();

                            ft.remove(historyFragment.get(iii));

                            ft.commitAllowingStateLoss();
                        }
                    }

                    historyFragment.clear();

                    historyFragment.add(f);

                }

            }, 700);

        }
    }

    /**
     * Uses replace instead of add, so every fragment in the container goes in one step, and the
     * list is reset to hold only the new fragment.
     */
    public void setFragment(final Fragment newFragment, final boolean animated) {

        final FragmentManager manager = getSupportFragmentManager();

        final FragmentTransaction ft = manager.beginTransaction();

        if(animated) {

            ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
        }

        ft.replace(R.id.mainFrame, newFragment);

        ft.commit();

        historyFragment.clear();

        historyFragment.add(newFragment);

    }

    public void back() {

        if (this instanceof BBMainActivity) {

            ((BBMainActivity) this).backAction();
        }
    }

    /**
     * With one fragment or fewer, nothing is removed and the back action runs instead, so the
     * bottom screen is never popped.
     */
    public void popFragment(final boolean animated) {

        if (historyFragment.size() > 1) {

            final FragmentManager manager = getSupportFragmentManager();

            final FragmentTransaction ft = manager.beginTransaction();

            if(animated) {

                ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            ft.remove(historyFragment.get(historyFragment.size() - 1));

            historyFragment.remove(historyFragment.size() - 1);

            ft.commit();

            if (historyFragment.size() > 0) {

                historyFragment.get(historyFragment.size() - 1).onResume();
            }

        } else {

            if (this instanceof BBMainActivity) {

                ((BBMainActivity) this).backAction();
            }
        }
    }
}
