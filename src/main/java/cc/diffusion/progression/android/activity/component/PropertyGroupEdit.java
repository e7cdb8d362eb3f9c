/*
 * A LinearLayout whose left and right image buttons are found among its children by the ids
 * leftBtn and rightBtn. The getters look the buttons up lazily and attach one shared click
 * listener. That listener reports the clicked button to an OnClickButton callback and then reruns
 * the ButtonSetuper. Icons for four actions are built on first request and cached per instance.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Simple component that is a button group with 2 buttons in it.
 */
public class PropertyGroupEdit extends LinearLayout {

    private IconDrawable searchIcon = null;
    private IconDrawable createIcon = null;
    private IconDrawable updateIcon = null;
    private IconDrawable deleteIcon = null;

    private Context ctx;
    private ImageButton leftButton;
    private ImageButton rightButton;

    private OnClickButton onClickButton;
    private ButtonSetuper buttonSetuper;

    private OnClickListener listener = new OnClickListener() {

        // Runs the callback first and the setuper after it, so the setuper sees any state the
        // callback changed.
        public void onClick(View view) {
            if (onClickButton != null) {
                onClickButton.onClickButton(PropertyGroupEdit.this, (ImageButton) view);
            }
            if (buttonSetuper != null) {
                buttonSetuper.setupButton(PropertyGroupEdit.this);
            }
        }
    };

    public PropertyGroupEdit(Context context) {
        super(context);
        init(context);
    }

    public PropertyGroupEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PropertyGroupEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        init(context);
    }

    private void init(Context context) {
        this.ctx = context;
    }

    public void setupButtons() {
        if (buttonSetuper != null) {
            buttonSetuper.setupButton(this);
        }
    }

    public void setButtonSetuper(ButtonSetuper buttonSetuper) {
        // The button fields are read directly once the setuper runs. Both buttons must therefore
        // already have been fetched through getLeftButton and getRightButton, by the setuper or
        // earlier, or the fields are still null.
        this.buttonSetuper = buttonSetuper;
        if (buttonSetuper != null) {
            buttonSetuper.setupButton(this);
            leftButton.setVisibility(VISIBLE);
            rightButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Each icon is 24dp and black, created once and reused on later calls. It relies on ctx, which
     * every constructor sets through init. Any ButtonAction constant other than these four reaches
     * the default branch and throws.
     */
    public IconDrawable getIcon(ButtonAction button) {
        switch (button) {
            case search:
                if (searchIcon == null) {
                    searchIcon = new IconDrawable(ctx, FontAwesomeIcons.fa_search)
                            .sizeDp(24)
                            .color(Color.BLACK);
                }
                return searchIcon;
            case create:
                if (createIcon == null) {
                    createIcon = new IconDrawable(ctx, FontAwesomeIcons.fa_plus)
                            .sizeDp(24)
                            .color(Color.BLACK);
                }
                return createIcon;
            case update:
                if (updateIcon == null) {
                    updateIcon = new IconDrawable(ctx, FontAwesomeIcons.fa_edit)
                            .sizeDp(24)
                            .color(Color.BLACK);
                }
                return updateIcon;
            case delete:
                if (deleteIcon == null) {
                    deleteIcon = new IconDrawable(ctx, FontAwesomeIcons.fa_trash)
                            .sizeDp(24)
                            .color(Color.BLACK);
                }
                return deleteIcon;
            default:
                throw new IllegalArgumentException("Unsupported!");
        }
    }

    public void setOnClickButton(OnClickButton onClickButton) {
        this.onClickButton = onClickButton;
    }

    public ImageButton getLeftButton() {
        // findViewById searches only this layout's children, so this works only after the content
        // holding leftBtn has been added; before that the lookup returns null.
        if (leftButton == null) {
            leftButton = (ImageButton) findViewById(R.id.leftBtn);
            leftButton.setOnClickListener(this.listener);
        }
        return leftButton;
    }

    public ImageButton getRightButton() {
        if (rightButton == null) {
            rightButton = (ImageButton) findViewById(R.id.rightBtn);
            rightButton.setOnClickListener(this.listener);
        }
        return rightButton;
    }

    /**
     * Callback that receives this group and the clicked button, invoked before the setuper reruns.
     */
    public static interface OnClickButton {
        public void onClickButton(PropertyGroupEdit pge, ImageButton button);
    }

    /**
     * Invoked from setButtonSetuper, from setupButtons and after every click, to configure both
     * buttons.
     */
    public static interface ButtonSetuper {
        public void setupButton(PropertyGroupEdit pge);
    }
}
