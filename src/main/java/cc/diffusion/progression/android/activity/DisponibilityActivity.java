/*
 * Lists the disponibilities from the dao, each with a label, a round icon in the disponibility's
 * color and a marker on the current one. Tapping a row always queues a ChangeDisponibilityCommand
 * for that row id. If the id differs from the current one, it is stored as current and the list is
 * redrawn. When the GPS_OFF setting is "false" and a last location exists, an
 * UpdateMyLocationCommand is queued as well, and all commands go through dao.queueCommands in one
 * batch. The adapter's cursor is closed in onDestroy.
 */
package cc.diffusion.progression.android.activity;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.command.mobile.ChangeDisponibilityCommand;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisponibilityActivity extends ProgressionListActivity {

    /** current disponibility id. */
    private Long currentDisponibilityId;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The disponibility layout is set only for large layouts; otherwise no content view is set
        // here.
        if (isLargeLayout()) {
            setContentView(R.layout.disponibility);
        }

        // Load record
        currentDisponibilityId = dao.getCurrentDisponiblityId();
        final Cursor cursor = dao.getDisponibilities();

        // The columns bind in order: "label" to the text, "icon" (a color resource name) to the
        // oval image, and "_id" to the current marker.
        final SimpleCursorAdapter adapter =
            new SimpleCursorAdapter(this, R.layout.disponibility_item, cursor, new String[] {
                "label", "icon", "_id" }, new int[] {
                R.id.txtDisponibility, R.id.imgDisponibility, R.id.imgCurrentDisponibility });

        // Map cursor fields to views
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
                // The icon column holds a color resource name, which getIdentifier resolves in
                // this package before getColor turns it into a color value.
                if (view.getId() == R.id.imgDisponibility) {
                    final ImageView imgDisponibility = (ImageView) view;

                    final int colorId =
                        getResources().getColor(
                            getResources().getIdentifier(cursor.getString(columnIndex), "color",
                                getPackageName()));

                    // Radial gradient from white to the disponibility color
                    final ShapeDrawable.ShaderFactory sf =
                        new ShapeDrawable.ShaderFactory() {

                            @Override
                            public Shader resize(final int width, final int height) {

                                // The gradient centre sits at two thirds of the width and height,
                                // with the smaller side as radius. For example, at 160x160 the
                                // centre is about (106.7, 106.7) with radius 160: white fades to
                                // the color by 0.45 of the radius (72 px) and is solid beyond.
                                float w = width;
                                float h = height;
                                float r = (width > height) ? h : w;

                                return new RadialGradient(w * 2 / 3, h * 2 / 3, r,
                                    new int[] { Color.WHITE, colorId, colorId }, new float[] { 0, 0.45f,
                                        1.0f }, Shader.TileMode.CLAMP);
                            }
                        };

                    // The filled oval uses the gradient at an intrinsic 160 px size.
                    PaintDrawable drawable = new PaintDrawable();
                    drawable.setShape(new OvalShape());
                    drawable.setShaderFactory(sf);
                    drawable.setIntrinsicHeight(160);
                    drawable.setIntrinsicWidth(160);

                    // A 170 px light gray outline is drawn as the second layer, over the filled
                    // oval.
                    ShapeDrawable bg = new ShapeDrawable(new OvalShape());
                    bg.setIntrinsicHeight(170);
                    bg.setIntrinsicWidth(170);
                    bg.setBounds(new Rect(0, 0, 170, 170));
                    bg.getPaint().setStyle(Paint.Style.STROKE);
                    bg.getPaint().setColor(Color.LTGRAY);

                    Drawable[] layers = new Drawable[] { drawable, bg };
                    imgDisponibility.setImageDrawable(new LayerDrawable(layers));
                    return true;
                } else if (view.getId() == R.id.imgCurrentDisponibility) {
                    // Check if icon must be displayed
                    if (cursor.getInt(columnIndex) == currentDisponibilityId) {
                        // Both branches set visibility, background and text color, so a reused row
                        // view never keeps the look of the row it showed before.
                        view.setVisibility(View.VISIBLE);
                        ((View) view.getParent()).setBackgroundColor(Color.DKGRAY);
                        ((TextView) ((View) view.getParent()).findViewById(R.id.txtDisponibility))
                                .setTextColor(Color.LTGRAY);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        ((TextView) ((View) view.getParent()).findViewById(R.id.txtDisponibility))
                                .setTextColor(Color.DKGRAY);
                    }
                    return true;
                }
                // Returning false lets the adapter bind the label text itself.
                return false;
            }
        });

        setListAdapter(adapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The commands are gathered first so they are queued together in one call.
        final List<CommandEntry> commands = new ArrayList<CommandEntry>();

        // Queue change disponibility command
        final ChangeDisponibilityCommand cmd =
            new ChangeDisponibilityCommand(new Date(System.currentTimeMillis()), id);
        // The change command is queued even when the tapped id is already current, stamped with
        // the current time.
        commands.add(new CommandEntry(cmd, (String) null));

        // Only a different id is saved and triggers notifyDataSetChanged, which reruns
        // setViewValue to move the marker.
        if (id != currentDisponibilityId) {
            // Update current disponibility and notify the change to the adapter
            this.currentDisponibilityId = id;
            dao.saveCurrentDisponibilityId(id);
            ((BaseAdapter) l.getAdapter()).notifyDataSetChanged();
            ((View) v.getParent()).setBackgroundResource(android.R.drawable.list_selector_background);
        }

        // Add the last known location to the command queue
        if (RecordsUtils.getMobileSettingValue(this, MobileSetting.GPS_OFF).equalsIgnoreCase("false")
                && GpsService.getLastLocation() != null) {
            // The location command is added only when GPS_OFF equals "false" ignoring case and
            // GpsService holds a last location.
            final UpdateMyLocationCommand upcmd = new UpdateMyLocationCommand(GpsService.getLastLocation());
            commands.add(new CommandEntry(upcmd, (String) null));
        }

        // Add command to queue
        dao.queueCommands(this, progressionServiceConnection, commands);
    }

    /**
     * Closes the cursor obtained from getDisponibilities in onCreate before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        super.onDestroy();
    }
}
