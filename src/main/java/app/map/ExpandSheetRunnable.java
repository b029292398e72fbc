/*
 * Runnable that MapFragment's marker-click handler posts with a 500 ms delay, so the fragment's
 * bottom sheet expands after that pause.
 */
package app.map;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class ExpandSheetRunnable implements Runnable{

        final MapFragment fragment;

        ExpandSheetRunnable(MapFragment fragment){
                this.fragment= fragment;
            }
        @Override
        public void run() {
            fragment.getBottomSheet().setState(BottomSheetBehavior.STATE_EXPANDED);

        }
    }
