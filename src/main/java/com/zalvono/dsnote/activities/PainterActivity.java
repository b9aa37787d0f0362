/*
 * Full-screen drawing editor built on a DrawingSurface plus a DrawTool and CommandManager obtained
 * through getInstance. Touches are converted from screen to canvas coordinates and fed to the
 * DrawTool as down, move and up. The undo, redo and clear menu items work on the commands held by
 * the CommandManager. The colour swatches, the eraser item and the brush-size bar all change the
 * same DrawTool, so markColor runs after every colour or eraser change to keep the swatches in
 * step. Done writes the surface bitmap as a PNG to the output Uri's path.
 */
package com.zalvono.dsnote.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.views.ToastPainterView;
import com.zalvono.lib.widget.OnlyDragThumbSeekBar;

import org.alrorix.paintroid.commands.BitmapCommand;
import org.alrorix.paintroid.commands.CommandManager;
import org.alrorix.paintroid.tools.DrawTool;
import org.alrorix.paintroid.ui.DrawingSurface;
import org.alrorix.paintroid.ui.Perspective;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Painter for a note's paintings. Started for result by the editor with "uri" (file: Uri the PNG is
 * written to) and, to edit an existing painting, "filePath" (the painting's image) and "ref". On
 * done it writes the drawing and returns RESULT_OK with the same extras.
 */
public class PainterActivity extends BasicActivity {

    private static final String TAG = "PainterActivity";

    /**
     * Swatch colours in the order their views are added. markColor relies on child i of
     * mColorsLayout matching COLORS[i].
     */
    private static final int[] COLORS = new int[] {
            0xFF000000, 0xFF646566, 0xFFD61E18, 0xFFFF7400, 0xFF8CC812,
            0xFF009CD0, 0xFF0052B8, 0xFF601AB6
    };

    // brush width in dp at seek bar 0 and 100
    private static final float MIN_BRUSH_DP = 1f;
    private static final float MAX_BRUSH_DP = 40f;

    private DrawingSurface mDrawingSurface;
    private ToastPainterView mToastPainterView;
    private LinearLayout mColorsLayout;
    /**
     * Shared instances obtained with getInstance, not owned by this screen. onCreate and onDestroy
     * clear the commands so one session's drawing does not carry into the next.
     */
    private DrawTool mDrawTool;
    private CommandManager mCommandManager;
    /**
     * Set only once the menu is created, so a swatch tapped before that must check it for null.
     */
    private MenuItem mEraserItem;

    /**
     * Image to edit; null or empty for a new painting.
     */
    private String mFilePath;
    /**
     * Required. Its path is the file written on save, so it must be a file: Uri.
     */
    private Uri mOutputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.painter_title);
        toolbar.setNavigationIcon(R.drawable.navi_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        Intent intent = getIntent();
        mFilePath = intent.getStringExtra(Common.ARG_FILE_PATH);
        mOutputUri = intent.getParcelableExtra(Common.ARG_URI);
        // Without an output Uri there is nowhere to save, so the screen fails at once.
        if (mOutputUri == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        mDrawingSurface = findViewById(R.id.drawing_surface);
        mToastPainterView = findViewById(R.id.painter_toast);
        mColorsLayout = findViewById(R.id.painter_colors);
        mDrawTool = DrawTool.getInstance(this);
        mCommandManager = CommandManager.getInstance(this);

        // A new screen starts a new drawing; after a rotation the kept commands are drawn again.
        if (savedInstanceState == null) {
            mCommandManager.clear();
            mDrawTool.setEraser(false);
            if (!TextUtils.isEmpty(mFilePath)) {
                // Posted so the surface has been laid out and its size is known when the painting
                // is scaled to fit.
                mDrawingSurface.post(this::placeEditedPainting);
            }
        }

        // Every event is consumed. Actions other than down, move, up and cancel are ignored, and
        // positions are read from the first pointer only.
        mDrawingSurface.setOnTouchListener((v, event) -> {
            PointF point = new PointF(event.getX(), event.getY());
            Perspective.getInstance().convertFromScreenToCanvas(point);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDrawTool.handleDown(point);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mDrawTool.handleMove(point);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDrawTool.handleUp(point);
                    break;
            }
            return true;
        });

        initColors();
        initBrushSize();
    }

    /**
     * The painting being edited is the first command, scaled down to fit the surface if larger.
     */
    private void placeEditedPainting() {
        Bitmap bitmap = BitmapFactory.decodeFile(mFilePath);
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        int surfaceWidth = mDrawingSurface.getWidth();
        int surfaceHeight = mDrawingSurface.getHeight();
        // Before layout the size is zero and the painting keeps its own size. For example, a 2000
        // x 1000 image on a 1000 x 1500 surface gives scale min(1, 0.5, 1.5) = 0.5 and is placed
        // at 1000 x 500. Smaller images keep scale 1 and are never enlarged.
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            float scale = Math.min(1f, Math.min(surfaceWidth / width, surfaceHeight / height));
            width *= scale;
            height *= scale;
        }
        // Committed as a command so it joins the history: undo can take it away and clear drops
        // it.
        mCommandManager.commitCommand(new BitmapCommand(bitmap, new RectF(0, 0, width, height)));
    }

    private void initColors() {
        int size = dp2px(32);
        int margin = dp2px(4);
        for (int color : COLORS) {
            View view = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            view.setLayoutParams(params);
            view.setBackgroundColor(color);
            // Picking a colour always leaves eraser mode, both in the tool and in the menu's check
            // mark.
            view.setOnClickListener(v -> {
                mDrawTool.setColor(color);
                mDrawTool.setEraser(false);
                if (mEraserItem != null) {
                    mEraserItem.setChecked(false);
                }
                markColor();
            });
            mColorsLayout.addView(view);
        }
        markColor();
    }

    /** The chosen colour's swatch is full size, the others smaller. */
    private void markColor() {
        int current = mDrawTool.getColor();
        boolean eraser = mDrawTool.isEraser();
        for (int i = 0; i < mColorsLayout.getChildCount(); i++) {
            View view = mColorsLayout.getChildAt(i);
            // In eraser mode no swatch is shown as chosen.
            float scale = (!eraser && COLORS[i] == current) ? 1f : 0.6f;
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    private void initBrushSize() {
        OnlyDragThumbSeekBar seekBar = findViewById(R.id.brush_size);
        float density = getResources().getDisplayMetrics().density;
        // Starts the bar from the tool's current width by mapping dp back onto 0..100. A 20.5 dp
        // width gives (20.5 - 1) * 100 / 39 = 50. The result is clamped in case the width lies
        // outside 1..40 dp.
        float currentDp = mDrawTool.getStrokeWidth() / density;
        int progress = Math.round((currentDp - MIN_BRUSH_DP) * 100f / (MAX_BRUSH_DP - MIN_BRUSH_DP));
        seekBar.setProgress(Math.max(0, Math.min(100, progress)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Value 50 gives 1 + 39 * 0.5 = 20.5 dp, multiplied by density to get pixels.
                float dp = MIN_BRUSH_DP + (MAX_BRUSH_DP - MIN_BRUSH_DP) * value / 100f;
                mDrawTool.setStrokeWidth(dp * density);
                // The preview gets the rounded dp and the bar's fraction, 0..1.
                mToastPainterView.setPainterSize(Math.round(dp), value / 100f);
                mToastPainterView.requestLayout();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Shows the preview at the current size as soon as the thumb is touched, before it
                // moves.
                onProgressChanged(bar, bar.getProgress(), false);
                mToastPainterView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mToastPainterView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_painter, menu);
        mEraserItem = menu.findItem(R.id.eraser);
        // Mirrors the tool's eraser state, which can already be on after a rotation.
        mEraserItem.setChecked(mDrawTool.isEraser());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.undo) {
            // The bitmap is cleared and the remaining commands drawn again, with the draw loop
            // held off meanwhile.
            synchronized (mDrawingSurface) {
                if (mCommandManager.undo()) {
                    mDrawingSurface.clearBitmap(Color.WHITE);
                }
            }
            return true;
        } else if (id == R.id.redo) {
            mCommandManager.redo();
            return true;
        } else if (id == R.id.eraser) {
            // The item does not toggle itself; its new state is the opposite of its current check.
            boolean eraser = !item.isChecked();
            item.setChecked(eraser);
            mDrawTool.setEraser(eraser);
            markColor();
            return true;
        } else if (id == R.id.clear_painting) {
            synchronized (mDrawingSurface) {
                mCommandManager.clear();
                mDrawingSurface.clearBitmap(Color.WHITE);
            }
            return true;
        } else if (id == R.id.done) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // When there are no commands, not even an edited painting, the output file is not written
        // and the screen ends with RESULT_CANCELED.
        if (!mCommandManager.hasCommands()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // A null copy leaves saved false and leads to the failure toast.
        Bitmap bitmap = mDrawingSurface.getBitmapCopy();
        File output = new File(mOutputUri.getPath());
        boolean saved = false;
        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                File parent = output.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Overwrites any file already at that path.
                fos = new FileOutputStream(output);
                // PNG is lossless, so the quality value 90 has no effect.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            } catch (IOException e) {
                Log.e(TAG, "save", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // On failure the screen stays open, keeping the drawing, so the user can try again.
        if (!saved) {
            Toast.makeText(this, R.string.painter_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent data = new Intent();
        // Returns the launching extras unchanged, so the caller gets back uri, filePath and ref.
        data.putExtras(getIntent());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Not on a rotation, where the commands must survive to be drawn again.
        if (isFinishing()) {
            mCommandManager.clear();
        }
        super.onDestroy();
    }

    private int dp2px(float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
