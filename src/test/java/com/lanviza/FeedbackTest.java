/*
 * Robolectric tests of the feedback flow, drawn with native graphics. A sensor shake or
 * simulateShake opens a confirm dialog; answerYes presses its positive button and returns the
 * started intent. Most tests then build ProvideFeedbackActivity from that intent and fill its form
 * through find. The shared callback records each outcome as a string in heard, so tests can wait
 * for results or compare them. Other tests cover the shake thresholds, a browser URL used in place
 * of the form, feedback sent without a form and the screenshot editor's drawing.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.feedback.ui.FeedbackActionListener;
import com.lanviza.activities.feedback.ui.ScreenshotEditor;
import com.lanviza.activities.feedback.ui.SketchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest extends ServerTestBase {
    /**
     * One entry per callback call: cancelled, sent followed by the text, or failed.
     */
    private final List<String> heard = new ArrayList<>();
    private final FeedbackOptions.Callback callback = new FeedbackOptions.Callback() {
        @Override
        public void onFeedbackCancelled() {
            heard.add("cancelled");
        }

        @Override
        public void onFeedbackSent(FeedbackContent content) {
            heard.add("sent " + content.getText());
        }

        @Override
        public void onFeedbackFailed(int status, FeedbackContent content) {
            heard.add("failed");
        }
    };
    private AppActivity app;
    private Sensor accelerometer;

    @Before
    public void startTheApp() throws Exception {
        // The shadow accelerometer is added before the activity starts, so a sensor listener
        // registered at startup can find it and receive the events sent below.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        // A static flag of the form activity, reset so that state from an earlier test does not
        // carry over.
        ProvideFeedbackActivity.resumed = false;
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitForSession();
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Sends three readings 100 ms apart along the x axis at the given multiple of Earth gravity.
     * Sensor timestamps are nanoseconds, so milliseconds are multiplied by 1,000,000; with
     * startMillis 5000 the readings fall at 5000, 5100 and 5200 ms.
     */
    private void shake(long startMillis, float gravities) {
        for (int i = 0; i < 3; i++) {
            float[] values = {gravities * SensorManager.GRAVITY_EARTH, 0f, 0f};
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(values).setTimestamp((startMillis + i * 100) * 1000000L).build());
        }
    }

    private Intent answerYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the feedback prompt and not some other
        // alert.
        assertEquals(Strings.FEEDBACK_DIALOG_TITLE, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the activity start is recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private ProvideFeedbackActivity openForm(FeedbackOptions options) {
        LanviZa.setFeedbackOptions(options.setCallback(callback));
        LanviZa.simulateShake();
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, answerYes()).setup().get();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Matches on visible text or on hint, and String.valueOf turns a null hint into the text
        // null instead of failing. type must be a TextView subclass, or the cast throws.
        if (type.isInstance(root) && (text.equals(((TextView) root).getText().toString()) || text.equals(String.valueOf(((TextView) root).getHint())))) {
            return type.cast(root);
        }
        // Depth-first over the view tree; the first match wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(android.app.Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    @Test
    public void aShakeLeadsThroughTheFormToTheServerWithTheHiddenViewBlank() throws Exception {
        // One view is hidden by reference and one by id, so the screenshot checks both ways of
        // hiding.
        LanviZa.hideView(app.redBox);
        LanviZa.hideView(app.secondBox.getId());
        // The email is preset, so the form is expected to show it already filled in.
        LanviZa.setFeedbackOptions(new FeedbackOptions().setEmail("jane@example.com").setCallback(callback));
        // Three 4 g readings within 200 ms count as a shake, unlike the weak and the slow series
        // in weakOrSlowMovesAreNoShake.
        shake(5000, 4f);
        Intent form = answerYes();
        assertEquals(ProvideFeedbackActivity.class.getName(), form.getComponent().getClassName());

        ProvideFeedbackActivity feedback = Robolectric.buildActivity(ProvideFeedbackActivity.class, form).setup().get();
        assertEquals("jane@example.com", find(feedback, EditText.class, "Write your email").getText().toString());
        find(feedback, EditText.class, "Write your feedback").setText("The basket is empty");
        find(feedback, Button.class, "Send").performClick();
        waitFor(() -> heard.contains("sent The basket is empty"));

        File[] kept = sessionDir().listFiles((dir, name) -> name.startsWith("feedback-"));
        // The form keeps a text file and a PNG. Their listing order is not fixed, so each is
        // picked by its extension.
        String text = read(kept[0].getName().endsWith(".txt") ? kept[0] : kept[1]);
        assertTrue(text.contains("text=The basket is empty"));
        assertTrue(text.contains("reporterEmail=jane@example.com"));
        assertTrue(text.contains("sessionToken=" + sessionDir().getName()));
        File png = kept[0].getName().endsWith(".png") ? kept[0] : kept[1];
        byte[] pngBytes = java.nio.file.Files.readAllBytes(png.toPath());
        Bitmap screenshot = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
        int[] box = new int[2];
        app.redBox.getLocationInWindow(box);
        // 50 pixels in from each box's top-left corner the screenshot must be black, where the
        // hidden box was.
        assertEquals(Color.BLACK, screenshot.getPixel(box[0] + 50, box[1] + 50));
        app.secondBox.getLocationInWindow(box);
        assertEquals(Color.BLACK, screenshot.getPixel(box[0] + 50, box[1] + 50));
    }

    @Test
    public void withoutFeedbackOptionsTheFormSendsAndAnUntickedBoxLeavesTheScreenshotOut() throws Exception {
        LanviZa.simulateShake();
        ProvideFeedbackActivity feedback = Robolectric.buildActivity(ProvideFeedbackActivity.class, answerYes()).setup().get();
        // The click unticks the screenshot box, after which only the text file is expected.
        find(feedback, CheckBox.class, "Include screenshot").performClick();
        find(feedback, EditText.class, "Write your feedback").setText("No picture");
        find(feedback, Button.class, "Send").performClick();

        File session = sessionDir();
        // Waits for the text file, then checks that no PNG came with it.
        waitFor(() -> session.list((dir, name) -> name.startsWith("feedback-") && name.endsWith(".txt")).length == 1);
        String[] kept = session.list((dir, name) -> name.startsWith("feedback-"));
        assertEquals(1, kept.length);
        assertTrue(read(new File(session, kept[0])).contains("text=No picture"));
    }

    @Test
    public void weakOrSlowMovesAreNoShake() {
        // A 1.2 g reading is too weak to count, and the strong readings after it are 1500 ms
        // apart, which is too slow.
        shake(5000, 1.2f);
        float[] strong = {4 * SensorManager.GRAVITY_EARTH, 0f, 0f};
        for (int i = 0; i < 3; i++) {
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(strong).setTimestamp((10000 + i * 1500) * 1000000L).build());
        }
        // No dialog at all means neither series counted as a shake.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theFormChecksTextAndAMandatoryEmail() {
        ProvideFeedbackActivity feedback = openForm(new FeedbackOptions().setEmailMandatory(true));
        EditText email = find(feedback, EditText.class, "Write your email");
        EditText text = find(feedback, EditText.class, "Write your feedback");
        Button send = find(feedback, Button.class, "Send");

        // Each click shows the first check that fails: empty text, then the missing mandatory
        // email, then an address with nothing after the @. None of them reaches the callback.
        send.performClick();
        assertEquals("Can't send an empty message, please type something.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        text.setText("Slow");
        send.performClick();
        assertEquals("Please enter your email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        email.setText("jane@");
        send.performClick();
        assertEquals("Invalid email address, try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void cancelClosesTheFormAndTellsTheCallback() {
        ProvideFeedbackActivity feedback = openForm(new FeedbackOptions());
        find(feedback, Button.class, "Cancel").performClick();

        // Cancel finishes the activity and reports cancelled exactly once.
        assertTrue(feedback.isFinishing());
        assertEquals("[cancelled]", heard.toString());
    }

    @Test
    public void aBrowserUrlOpensWithTheSessionParameters() {
        LanviZa.setScreenName("Basket");
        LanviZa.setCorrelationId("order-7");
        // With a browser URL, the confirm opens that page instead of the form, with the session
        // URL, screen name, correlation id, package name and a timestamp as query parameters.
        LanviZa.setFeedbackOptions(new FeedbackOptions().setBrowserUrl("https://feedback.example/form"));
        LanviZa.simulateShake();
        Uri page = answerYes().getData();

        assertEquals("feedback.example", page.getHost());
        assertEquals(LanviZa.getSessionUrl(), page.getQueryParameter("sessionUrl"));
        assertEquals("Basket", page.getQueryParameter("screenName"));
        assertEquals("order-7", page.getQueryParameter("correlationId"));
        assertEquals("com.lanviza", page.getQueryParameter("packageName"));
        assertNotNull(page.getQueryParameter("timestamp"));
    }

    @Test
    public void userFeedbackIsSentWithoutTheForm() throws Exception {
        LanviZa.sendUserFeedback("Great app");
        File session = sessionDir();
        // The text goes straight to the server, which is expected to keep one feedback file for
        // the session.
        waitFor(() -> session.list((dir, name) -> name.startsWith("feedback-")).length == 1);
        File kept = session.listFiles((dir, name) -> name.startsWith("feedback-"))[0];
        assertTrue(read(kept).contains("text=Great app"));
    }

    @Test
    public void theEditorsToolbarWordsFitTheScreenAndItsEraserRemovesStrokes() {
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        // A white 200 by 200 image and no action listener; the editor is laid out at screen width
        // and 600 high, so the toolbar labels are measured against a real width.
        ScreenshotEditor editor = new ScreenshotEditor(app, image, (FeedbackActionListener) null);
        editor.show();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        editor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, width, 600);
        // The toolbar is the editor's first child, and each of its buttons must fit its label on
        // one line.
        ViewGroup toolbar = (ViewGroup) editor.getChildAt(0);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            assertEquals(1, ((Button) toolbar.getChildAt(i)).getLineCount());
        }
        SketchView sketch = findSketch(editor);
        find(editor, Button.class, "Red").performClick();
        stroke(sketch);
        // The stroke runs along y 50 in the sketch's coordinates, while the flattened bitmap
        // covers the whole editor, so the sketch's top is added.
        int y = sketch.getTop() + 50;
        // Kept to check later that erasing does not change a bitmap already returned.
        Bitmap red = editor.getFlattenedBitmap();
        assertEquals(Color.RED, red.getPixel(50, y));

        find(editor, Button.class, "Eraser").performClick();
        stroke(sketch);
        // After the eraser stroke over the same line, the point is no longer red.
        assertFalse(Color.RED == editor.getFlattenedBitmap().getPixel(50, y));
        // the render kept from the first edit is still whole
        assertEquals(Color.RED, red.getPixel(50, y));
    }

    /**
     * Depth-first search for the first SketchView in the tree.
     */
    private static SketchView findSketch(View root) {
        if (root instanceof SketchView) {
            return (SketchView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SketchView found = findSketch(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A press at (10, 50), a move to (100, 50) and a release there, all with the same time, which
     * draws one horizontal line.
     */
    private static void stroke(SketchView sketch) {
        long now = SystemClock.uptimeMillis();
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 50f, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100f, 50f, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100f, 50f, 0));
    }
}
