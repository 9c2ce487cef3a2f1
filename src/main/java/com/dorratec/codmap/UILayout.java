/*
 * A ConstraintLayout that, once Init has run, looks up its child controls and wires their clicks
 * to the MapsActivity: switching between the public and bookmark views, choosing a marker brush,
 * toggling filters per fish type, deleting the selected own record, opening options, signing out
 * and centring on the current location. Init must come before any other method, because they all
 * use views it finds. Both drawable pairs are indexed by fish type in the same order as the filter
 * and selector views, and the highlight methods swap backgrounds from them.
 */
package com.dorratec.codmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

public class UILayout extends ConstraintLayout {

    /**
     * Every view field is null until Init runs findViewById.
     */
    private View proPublicButton, proBookmarksButton, proDeleteBookmarkButton, mapControlLayout, logoImage, logoText, currentLocationButton;
    private View signInButton, markingTipText, optionsButton, helpButton, signoutButton, attemptsText;
    private View[] markerSelectorRefs;
    private View[] filterRefs;
    /**
     * Non-null only between ShowMarkerControls and HideMarkerControls; the delete button acts on
     * this record.
     */
    public FishDBRecord SelectedRecord;

    MapsActivity map;
    /**
     * Index order is halibut, cod, danger, whale, matching filterRefs and markerSelectorRefs. Each
     * table has four entries.
     */
    private final int[] buttons_colored = new int[]{
            R.drawable.halibut_button_color_filter,
            R.drawable.cod_button_color_filter,
            R.drawable.danger_button_color_filter,
            R.drawable.whale_button_color_filter,
    };
    private final int[] buttons_grey = new int[]{
            R.drawable.halibut_button_grey_filter,
            R.drawable.cod_button_grey_filter,
            R.drawable.danger_button_grey_filter,
            R.drawable.whale_button_grey_filter,
    };
    private final int[] brush_colored = new int[]{
            R.drawable.halibut_brush_color_filter,
            R.drawable.cod_brush_color_filter,
            R.drawable.danger_brush_color_filter,
            R.drawable.whale_brush_color_filter,
    };
    private final int[] brush_white = new int[]{
            R.drawable.halibut_brush_white_filter,
            R.drawable.cod_brush_white_filter,
            R.drawable.danger_brush_white_filter,
            R.drawable.whale_brush_white_filter,
    };

    public UILayout(Context context) {
        super(context);
    }

    public UILayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public UILayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public UILayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void Init(Context context, MapsActivity map)
    {
        proPublicButton = findViewById(R.id.button_common_map);
        proBookmarksButton= findViewById(R.id.button_private_marks);
        proDeleteBookmarkButton = findViewById(R.id.button_private_delete);
        signInButton = findViewById(R.id.button_signin);
        markingTipText = findViewById(R.id.text_markerTip);
        optionsButton = findViewById(R.id.button_options);
        helpButton = findViewById(R.id.button_help);
        signoutButton = findViewById(R.id.button_signout);
        // Indices 0 to 3 are filled into arrays sized FishData.TypesOfFish, and the loop below
        // runs to that size, so the code relies on that constant being 4.
        filterRefs = new View[FishData.TypesOfFish];
        filterRefs[0] = findViewById(R.id.button_filter_hailbut);
        filterRefs[1] = findViewById(R.id.button_filter_cod);
        filterRefs[2] = findViewById(R.id.button_filter_danger);
        filterRefs[3] = findViewById(R.id.button_filter_whale);
        markerSelectorRefs = new View[FishData.TypesOfFish];
        markerSelectorRefs[0] = findViewById(R.id.button_options_hailbut);
        markerSelectorRefs[1] = findViewById(R.id.button_options_cod);
        markerSelectorRefs[2] = findViewById(R.id.button_options_danger);
        markerSelectorRefs[3] = findViewById(R.id.button_options_whale);
        mapControlLayout = findViewById(R.id.map_controls_layout);
        currentLocationButton = findViewById(R.id.button_location);
        attemptsText = findViewById(R.id.text_Attempts);

        this.map = map;
        logoImage = findViewById(R.id.image_logo);
        logoText = findViewById(R.id.text_logo);


        // Sign out hands control to the activity with RestartActivity(true).
        signoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UILayout.this.map.RestartActivity(true);
            }
        });

        optionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                View panel = findViewById(R.id.options_layout);
                // Opening the options panel first clears any marker selection, so the delete
                // button is not left showing beside the panel.
                if(panel.getVisibility() == VISIBLE)
                {
                    UILayout.this.hide(panel);
                } else {
                    if(SelectedRecord != null) HideMarkerControls();
                    UILayout.this.show(panel);
                }
            }
        });

        proPublicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The public and bookmark buttons swap places, so exactly one is visible and it
                // offers the view not currently shown. Here it switches to the common map.
                UILayout.this.hide(proPublicButton);
                UILayout.this.show(proBookmarksButton);
                UILayout.this.map.SetShowCommon(true);
            }
        });

        proBookmarksButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UILayout.this.hide(proBookmarksButton);
                UILayout.this.show(proPublicButton);
                UILayout.this.map.SetShowCommon(false);
            }
        });

        proDeleteBookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection, the click only hides the delete control.
                if(SelectedRecord != null) {
                    UILayout.this.map.cloud.RemoveOwn(SelectedRecord);
                }
                UILayout.this.HideMarkerControls();
            }
        });

        //assign fish brush buttons for marker creation
        //assign filter buttons activation logic

        for(int i = 0; i < FishData.TypesOfFish; i++)
        {
            // A final copy is needed because the anonymous listeners capture it, while i keeps
            // changing in the loop.
            final int selectorIndex = i;
            markerSelectorRefs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UILayout.this.map.SetActiveBrush(selectorIndex);
                }
            });
            filterRefs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The filter toggles by reading the activity's current VisibilityFilter entry
                    // and passing its negation.
                    UILayout.this.map.SetFilter(selectorIndex, !UILayout.this.map.VisibilityFilter[selectorIndex]);
                }
            });
        }
        currentLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UILayout.this.map.MoveCameraToLocation();
            }
        });
    }

    public void BrushButtonHighlight(int index)
    {
        Drawable replacer;
        // Example: index 1 gives the cod selector its coloured brush and the others white ones. An
        // index outside 0 to 3 leaves all of them white.
        for(int i = 0; i< markerSelectorRefs.length; i++)
        {
            replacer = getResources().getDrawable(i==index ? brush_colored[i] : brush_white[i]);
            ViewCompat.setBackground(markerSelectorRefs[i], replacer);
        }
    }

    public void FilterButtonHighlight(int index, boolean state) {
        // A true state shows the coloured button; false shows the grey one for the same type.
        ViewCompat.setBackground(filterRefs[index], state ? getResources().getDrawable(buttons_colored[index]) : getResources().getDrawable(buttons_grey[index]));
    }

    public void UpdateAttemptsText(int count) {
        // Negative counts are clamped, so -2 shows the zero form. The count picks the plural form
        // and also fills its number.
        count = count < 0 ? 0 : count;
        ((TextView)attemptsText).setText(getResources().getQuantityString(R.plurals.tip_attetmpts_left, count, count));
    }

    public void ShowMarkerControls(FishDBRecord sel){
        SelectedRecord = sel;
        // Selecting a marker records it and reveals the delete button that RemoveOwn uses.
        show(proDeleteBookmarkButton);
    }

    public void HideMarkerControls()
    {
        SelectedRecord = null;
        hide(proDeleteBookmarkButton);
    }

    /**
     * After login, the map controls, options and attempts text appear, while the logo and sign-in
     * button are removed.
     */
    public void SuccessfulLogin() {
        show(optionsButton);
        show(mapControlLayout);
        show(attemptsText);
        hide(logoImage);
        hide(logoText);
        hide(signInButton);
    }



    void hide(View v)
    {
        // GONE removes the view from layout instead of leaving blank space.
        v.setVisibility(GONE);
    }

    void show(View v)
    {
        v.setVisibility(VISIBLE);
    }
}
