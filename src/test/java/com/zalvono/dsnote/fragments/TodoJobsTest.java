package com.zalvono.dsnote.fragments;

import static com.zalvono.dsnote.JobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.DisplayPrefsActivity;
import com.zalvono.dsnote.activities.MainActivity;
import com.zalvono.dsnote.activities.TodoActivity;
import com.zalvono.dsnote.activities.TodoNotificationSettingActivity;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.handlers.TodoHandler;
import com.zalvono.dsnote.loaders.GenerateTodoLoader;
import com.zalvono.dsnote.receivers.TodoNotificationReceiver;
import com.zalvono.dsnote.services.SyncService;

import noteserver.NoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * Todo jobs of the todo list (add with due date and reminder, complete, star, empty title)
 * against the note-server stand-in, after a login from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TodoJobsTest {

    private NoteServer server;
    private Application app;
    /**
     * Created once per test, passed to pushUntil, and destroyed in tearDown.
     */
    private ServiceController<SyncService> service;
    private HandlerThread worker;

    @Before
    public void logIn() throws Exception {
        server = startServerWithAlice();
        app = appWithWorkManager();
        logInAsAlice(server);
        // Only create() is called, so the service exists for pushes without any start command.
        service = Robolectric.buildService(SyncService.class).create();
        worker = new HandlerThread("todo-worker");
        worker.start();
    }

    @After
    public void tearDown() {
        // Teardown undoes setup in reverse order: worker, then service, then server.
        worker.quit();
        service.destroy();
        server.stop();
    }

    @Test
    public void todoAddedWithDueDateAndReminderIsListedAndItsReminderOpensIt() {
        TodoListFragment list = openTodoList();
        ((EditText) list.getView().findViewById(R.id.create)).setText("Call the plumber");
        list.getView().findViewById(R.id.create_icon).performClick();
        waitFor(() -> listed("Call the plumber") != null);

        // The todo screen's date picker (unix seconds) and reminder dialog end in
        // TodoHandler.updateTodo.
        long due = System.currentTimeMillis() / 1000 + 3 * 3600;
        TodoDao todo = listed("Call the plumber");
        todo.setDueTime(due);
        todo.setReminderOffset(30 * 60);
        // updateTodo runs on the worker looper, so the alarm is awaited rather than read at once.
        new TodoHandler(worker.getLooper()).updateTodo(todo);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must ring offset seconds before due, in milliseconds: for a due time of T
        // seconds it is (T - 1800) * 1000.
        assertEquals((due - 30 * 60) * 1000L, alarm.getTriggerAtMs());

        // The shadow only records alarms, so the reminder is fired by hand with the intent held by
        // the alarm's PendingIntent.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new TodoNotificationReceiver().onReceive(app, fired);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Call the plumber", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, open).setup();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TodoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(todo.getTodoId(), opened.getStringExtra("todoId"));
    }

    @Test
    public void completedAndStarredTodoIsSoOnTheServerAfterAPush() {
        TodoListFragment list = openTodoList();
        ((EditText) list.getView().findViewById(R.id.create)).setText("Water the plants");
        list.getView().findViewById(R.id.create_icon).performClick();
        // The loader starts its push after the row is in, so pushes are handed on while waiting.
        pushUntil(service, () -> serverTodo("Water the plants") != null);

        // A star or done tap can rebuild the list, so the row is looked up again before each
        // click.
        waitFor(() -> row(list, "Water the plants") != null);
        row(list, "Water the plants").findViewById(R.id.star).performClick();
        idle();
        waitFor(() -> row(list, "Water the plants") != null);
        row(list, "Water the plants").findViewById(R.id.done).performClick();
        // Both flags must be set locally before the push is checked for them.
        waitFor(() -> {
            TodoDao local = listed("Water the plants");
            return local.isDone() && local.isStar();
        });

        // Keeps pushing until the server's copy has both done and star set to true.
        pushUntil(service, () -> {
            JsonObject remote = serverTodo("Water the plants");
            return remote.get("done").getAsBoolean() && remote.get("star").getAsBoolean();
        });
    }

    @Test
    public void twoTodosCompletedBeforeTheListsWorkerRunsAreBothDoneOnTheServer() throws Exception {
        TodoListFragment list = openTodoList();
        for (String title : new String[]{"Pay the rent", "Book flights"}) {
            ((EditText) list.getView().findViewById(R.id.create)).setText(title);
            list.getView().findViewById(R.id.create_icon).performClick();
            pushUntil(service, () -> serverTodo(title) != null);
        }
        waitFor(() -> row(list, "Pay the rent") != null && row(list, "Book flights") != null);

        // Two quick taps: the list's own worker is held so that both updates wait in its queue.
        java.lang.reflect.Field thread = TodoListFragment.class.getDeclaredField("mHandlerThread");
        thread.setAccessible(true);
        Looper todoWorker = ((HandlerThread) thread.get(list)).getLooper();
        shadowOf(todoWorker).pause();
        row(list, "Pay the rent").findViewById(R.id.done).performClick();
        row(list, "Book flights").findViewById(R.id.done).performClick();
        shadowOf(todoWorker).unPause();

        // Book flights was tapped last, so its done state shows the queue got through; after the
        // sync queue drains, a lost first update shows up as Pay the rent not being done.
        pushUntil(service, () -> serverTodo("Book flights").get("done").getAsBoolean());
        pushUntil(service, () -> queueSize() == 0);
        assertTrue("Pay the rent is not done on the server", serverTodo("Pay the rent").get("done").getAsBoolean());
    }

    @Test
    public void todoWithEmptyTitleIsRefusedWithAMessage() {
        TodoListFragment list = openTodoList();
        ((EditText) list.getView().findViewById(R.id.create)).setText("   ");
        list.getView().findViewById(R.id.create_icon).performClick();
        idle();

        // The refusal is shown in a dialog whose android.R.id.message view holds the error text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_empty_todo_title), message.getText().toString());
        // Nothing was stored locally: the loader returns no groups at all.
        assertEquals(0, new GenerateTodoLoader(app).loadInBackground().size());
    }

    @Test
    public void overdueNotificationAtTheSetTimeListsTheOverdueTodos() {
        TodoListFragment list = openTodoList();
        for (String title : new String[]{"Pay the rent", "Book flights"}) {
            ((EditText) list.getView().findViewById(R.id.create)).setText(title);
            list.getView().findViewById(R.id.create_icon).performClick();
            waitFor(() -> listed(title) != null);
        }
        // now is in seconds; rent is two days overdue and flights is two days ahead, so only rent
        // may appear in the overdue list.
        long now = System.currentTimeMillis() / 1000;
        TodoDao rent = listed("Pay the rent");
        rent.setDueTime(now - 2 * 24 * 3600);
        new TodoHandler(worker.getLooper()).updateTodo(rent);
        TodoDao flights = listed("Book flights");
        flights.setDueTime(now + 2 * 24 * 3600);
        new TodoHandler(worker.getLooper()).updateTodo(flights);
        // updateTodo runs on the worker thread, so this waits until both due times are stored.
        waitFor(() -> listed("Pay the rent").getDueTime() > 0 && listed("Book flights").getDueTime() > 0);

        // Settings, todo section: the overdue notification entry opens its screen.
        DisplayPrefsActivity settings = Robolectric.buildActivity(DisplayPrefsActivity.class,
                DisplayPrefsActivity.Type.MainSetting.getIntent(app)).setup().get();
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("prefs");
        prefs.findPreference("overdue_notification").performClick();
        // Robolectric only records the started activity, so the settings screen is built from the
        // recorded intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TodoNotificationSettingActivity.class.getName(), opened.getComponent().getClassName());
        TodoNotificationSettingActivity screen = Robolectric.buildActivity(TodoNotificationSettingActivity.class,
                opened).setup().get();
        screen.findViewById(R.id.enable).performClick();
        screen.findViewById(R.id.time).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(TimePickerDialogFragment.TAG)).getDialog();
        // Picks 7:30 and confirms it with the positive button.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The overdue alarm is the one that repeats daily; get() fails the test if none was
        // scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == AlarmManager.INTERVAL_DAY).findFirst().get();
        // Calendar reads the trigger in the default time zone, so it must fall at 07:30 local
        // time, whatever the day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        new TodoNotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        CharSequence[] lines = shown.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(1, lines.length);
        assertTrue(lines[0].toString().endsWith(" - Pay the rent"));
    }

    private TodoListFragment openTodoList() {
        Intent intent = new Intent(app, MainActivity.class).putExtra(Common.ARG_ACTION, 107);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        shadowOf(app).clearNextStartedActivities();
        return (TodoListFragment) main.getSupportFragmentManager().findFragmentByTag(TodoListFragment.TAG);
    }

    /** The todo list's row showing the title, or null. */
    private static View row(TodoListFragment list, String title) {
        RecyclerView rows = list.getView().findViewById(R.id.lv_todos);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView titleView = rows.getChildAt(i).findViewById(R.id.title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private TodoDao listed(String title) {
        for (Pair<TodoDao, List<TodoDao>> group : new GenerateTodoLoader(app).loadInBackground()) {
            for (TodoDao todo : group.second) {
                if (title.equals(todo.getTitle())) {
                    return todo;
                }
            }
        }
        return null;
    }

    private JsonObject serverTodo(String title) {
        return titled(server.todos("alice"), title);
    }
}
