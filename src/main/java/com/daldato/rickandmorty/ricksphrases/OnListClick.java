/*
 * Callbacks the adapter calls for a row tap and for a ringtone-icon tap.
 */
package com.daldato.rickandmorty.ricksphrases;

import android.view.View;

interface OnListClick {
        void onClick(View v, int position);

        void onRingTone(int selectedItem);
}
