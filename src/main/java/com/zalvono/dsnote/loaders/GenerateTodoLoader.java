package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.sylib.util.IOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class GenerateTodoLoader extends AsyncTaskLoader<List<Pair<TodoDao, List<TodoDao>>>> {

  private static final String TAG = "GenerateTodoLoader";

  private final ContentObserver mObserver;

  /**
   * Search text for task titles; it applies only when no note id is set and is matched anywhere in
   * the title.
   */
  private String mQuery;
  /**
   * When non-empty, the load is limited to this note's tasks, and the stored filters, the search
   * text and the stored sort type are all ignored.
   */
  private String mNoteId;
  /**
   * Last result passed through deliverResult; null before the first load and after reset.
   */
  private List<Pair<TodoDao, List<TodoDao>>> mAll;

  public GenerateTodoLoader(Context context) {
    super(context);
    // new Handler() binds to the Looper of the thread that builds the loader, so onChange runs on
    // that thread.
    mObserver = new ContentObserver(new Handler()) {
      @Override
      public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
      }

      @Override
      public void onChange(boolean selfChange) {
        // onContentChanged forces a load if the loader is started; otherwise it records the
        // change, which takeContentChanged in onStartLoading picks up.
        onContentChanged();
      }
    };
  }

  /**
   * Read only in loadInBackground, so a new value shows on the next load and not in the cached
   * result.
   */
  public void setQuery(String query) {
    mQuery = query;
  }

  public void setNoteId(String noteId) {
    mNoteId = noteId;
  }

  @Override
  public List<Pair<TodoDao, List<TodoDao>>> loadInBackground() {

    int sortType;
    int filterDone;
    int filterPriority;
    int filterDueTime;
    int filterStar;
    Cursor cursor = null;
    SharedPreferences todoSortSettings =
        getContext().getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
    // When a preference was never saved, the sort falls back to due time and each filter falls
    // back to its 'all' constant.
    sortType = todoSortSettings.getInt("todo_sort_type", Common.TODO_SORT_BY_DUE_TIME);
    filterDone = todoSortSettings.getInt("todo_done_filter", Common.TODO_DONE_ALL);
    filterPriority = todoSortSettings.getInt("todo_priority_filter", Common.TODO_PRIORITY_ALL);
    filterDueTime = todoSortSettings.getInt("todo_due_time_filter", Common.TODO_DUE_TIME_ALL);
    filterStar = todoSortSettings.getInt("todo_star_filter", Common.TODO_STAR_ALL);

    StringBuilder selection = new StringBuilder();
    List<String> selectionArgs = new ArrayList<>();

    if (!TextUtils.isEmpty(mNoteId)) {
      // Tasks of a single note, always sorted by due time
      sortType = Common.TODO_SORT_BY_DUE_TIME;
      // Only the note id is bound here; the done, priority, due-time and star clauses are built
      // only in the else branch.
      selection.append("note_id" + " = ? ");
      selectionArgs.add(mNoteId);
    } else {
      // Get all tasks
      // Checking searching condition
      if (!TextUtils.isEmpty(mQuery)) {
        // The % on both sides matches the query anywhere in the title; any % or _ in the user's
        // text also acts as a LIKE wildcard.
        selection.append("title" + " like ? ");
        selectionArgs.add("%" + mQuery + "%");
      }

      // Checking filter condition
      if (filterDone == Common.TODO_DONE_UNCOMPLETED ||
          filterDone == Common.TODO_DONE_COMPLETED) {
        if (selection.length() > 0) {
          selection.append(" and ");
        }
        // The done value is written into the SQL text instead of bound, so no argument is added,
        // which keeps placeholders and selectionArgs in step.
        selection.append("done");
        selection.append(" = ");
        selection.append(filterDone);
      }

      // Only these four priorities add a clause; any other stored value leaves priority
      // unfiltered.
      if (filterPriority == Common.TODO_PRIORITY_NONE ||
          filterPriority == Common.TODO_PRIORITY_LOW ||
          filterPriority == Common.TODO_PRIORITY_MEDIUM ||
          filterPriority == Common.TODO_PRIORITY_HIGH) {
        if (selection.length() > 0) {
          selection.append(" and ");
        }
        selection.append("priority" + " = ? ");
        selectionArgs.add(Integer.toString(filterPriority));
      }

      // A due-time value matched by no case adds no clause. Each range case binds a start and an
      // end and keeps rows with start <= due_date < end.
      if (filterDueTime != Common.TODO_DUE_TIME_NO_DUE_DATE) {
        switch (filterDueTime) {
          case Common.TODO_DUE_TIME_TODAY:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("due_date" + " >= ? and ")
                .append("due_date" + " < ? ");
            selectionArgs.add(Long.toString(Utils.getTodayTime()));
            selectionArgs.add(Long.toString(Utils.getTomorrowTime()));
            break;
          case Common.TODO_DUE_TIME_TOMORROW:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("due_date" + " >= ? and ")
                .append("due_date" + " < ? ");
            selectionArgs.add(Long.toString(Utils.getTodayTime()));
            selectionArgs.add(Long.toString(Utils.getDayAfterTomorrowTime()));
            break;
          // Overdue first excludes the no-due-time marker and then keeps dates before today's
          // start; a task due yesterday passes, one due exactly at today's start does not.
          case Common.TODO_DUE_TIME_OVERDUE:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("due_date" + " != ? and ")
                .append("due_date" + " < ? ");
            selectionArgs.add(Long.toString(Common.TODO_NO_DUE_TIME));
            selectionArgs.add(Long.toString(Utils.getTodayTime()));
            break;
          case Common.TODO_DUE_TIME_NEXT_7_DAYS:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("due_date" + " >= ? and ")
                .append("due_date" + " < ? ");
            selectionArgs.add(Long.toString(Utils.getTodayTime()));
            selectionArgs.add(Long.toString(Utils.getNext7DayTime()));
            break;
          case Common.TODO_DUE_TIME_NEXT_30_DAYS:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("due_date" + " >= ? and ")
                .append("due_date" + " < ? ");
            selectionArgs.add(Long.toString(Utils.getTodayTime()));
            selectionArgs.add(Long.toString(Utils.getNext30DayTime()));
            break;
        }
      } else {
        if (selection.length() > 0) {
          selection.append(" and ");
        }
        // The no-due-time constant is written into the SQL text, so no argument is added.
        selection.append("due_date" + " = " + Common.TODO_NO_DUE_TIME);
      }

      if (NetUtils.supportApi(getContext(), "SYNO.NoteStation.Todo", 2)) {
        switch (filterStar) {
          case Common.TODO_STAR_UNMARK:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("star" + " = 0");
            break;
          case Common.TODO_STAR_MARK:
            if (selection.length() > 0) {
              selection.append(" and ");
            }
            selection.append("star" + " = 1");
            break;
          default:
            break;
        }
      }
    }

    // This clause is appended in both branches, so the selection is never empty and sub-tasks
    // never come back as rows; getSubTasks loads them per task instead.
    if (selection.length() > 0) {
      selection.append(" and ");
    }
    // query only top tasks
    selection.append("(" + "parent_id" +
        " is null or " + "parent_id" + " = '')");

    String where = null;
    String[] selectionArgv = null;

    if (selection.length() > 0) {
      where = selection.toString();
      // Each ? appended above has exactly one matching selectionArgs entry, added in the same
      // order; the array must keep that pairing.
      selectionArgv = selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    // Ranks rows before any helper sees them: new tasks 0, tasks with a due date 1, starred tasks
    // without one 2, the rest 3; ties go by due date ascending, then rowid descending. Groups the
    // helpers do not resort keep this order.
    String sortOrder = " case " +
        " when " + "new_add" + " = 1 then 0 " +
        " when " + "due_date" + " != " + Common.TODO_NO_DUE_TIME + " then 1 " +
        " when " + "star" + " = 1 then 2 " +
        " else 3 " +
        " end, " + "due_date" + " asc, " + " rowid desc";

    try {
      // A null projection returns all columns, which getTodoDaoByCursor needs.
      cursor = getContext().getContentResolver().query(
          TodoProvider.CONTENT_URI_TODOS, null, where, selectionArgv, sortOrder);

      // sortType was forced to due time when a note id is set; an unknown stored value also falls
      // back to due-time grouping.
      switch (sortType) {
        case Common.TODO_SORT_BY_DUE_TIME:
          return sortByDueTime(cursor);
        case Common.TODO_SORT_BY_PRIORITY:
          return sortByPriority(cursor);
        case Common.TODO_SORT_BY_REMINDER:
          return sortByReminder(cursor);
        case Common.TODO_SORT_BY_NOTE:
          return sortByNoteTitle(cursor);
        case Common.TODO_SORT_BY_TITLE:
          return sortByTodoTitle(cursor);
        default:
          return sortByDueTime(cursor);
      }

    } finally {
      // Runs after the helper has walked the cursor, and also when the query or a helper throws;
      // the helpers keep no reference to the cursor.
      IOUtils.closeSilently(cursor);
    }
  }

  /* Runs on the UI thread */
  @Override
  public void deliverResult(List<Pair<TodoDao, List<TodoDao>>> data) {
    // A result that arrives after reset is not cached or delivered; its task lists are cleared.
    if (isReset()) {
      releaseResources(data);
      return;
    }

    // The old result is released only after the new one is delivered, and only when it is a
    // different list, so redelivering mAll from onStartLoading does not clear it.
    List<Pair<TodoDao, List<TodoDao>>> oldMAll = mAll;
    mAll = data;

    // While stopped the result is only cached; onStartLoading delivers it later.
    if (isStarted()) {
      super.deliverResult(mAll);
    }

    if (oldMAll != null && oldMAll != mAll) {
      releaseResources(oldMAll);
    }
  }

  @Override
  protected void onStartLoading() {
    // Unregistered first, so a restart does not register the observer twice.
    getContext().getContentResolver().unregisterContentObserver(mObserver);
    getContext().getContentResolver().registerContentObserver(
        TodoProvider.CONTENT_URI_TODOS, true, mObserver);

    // The cached result is shown at once; a reload follows only if the observer flagged a change
    // while stopped or nothing is cached yet.
    if (mAll != null) {
      deliverResult(mAll);
    }

    if (takeContentChanged() || mAll == null) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    // Cancelling a running load sends its result to onCanceled instead of deliverResult.
    cancelLoad();
  }

  @Override
  public void onCanceled(List<Pair<TodoDao, List<TodoDao>>> data) {
    super.onCanceled(data);

    // A canceled result is never shown, so its task lists are cleared here.
    releaseResources(data);
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Any running load is cancelled before the cache is cleared and dropped, and the observer is
    // unregistered last, matching its registration in onStartLoading.
    onStopLoading();

    if (mAll != null) {
      releaseResources(mAll);
      mAll = null;
    }

    getContext().getContentResolver().unregisterContentObserver(mObserver);
  }

  /**
   * Clears only each section's task list; the outer list and the header objects are left
   * untouched. A null argument or a null task list is skipped.
   */
  private void releaseResources(List<Pair<TodoDao, List<TodoDao>>> all) {
    if (all != null) {
      for (Pair<TodoDao, List<TodoDao>> couple : all) {
        if (couple.second != null) {
          couple.second.clear();
        }
      }
    }
  }

  /**
   * Makes up to two sections, both with the title-sort header: new tasks in query order, then all
   * other tasks, done or not, by title. compareTo is case-sensitive, so 'Zebra' sorts before
   * 'apple'.
   */
  private List<Pair<TodoDao, List<TodoDao>>> sortByTodoTitle(Cursor data) {
    // Each sort helper builds its result in a local list; only deliverResult assigns the field.
    List<Pair<TodoDao, List<TodoDao>>> all = new ArrayList<>();
    List<TodoDao> newAdd = new ArrayList<>();
    List<TodoDao> undone = new ArrayList<>();

    if (data != null) {
      while (data.moveToNext()) {
        TodoDao todoDao = getTodoDaoByCursor(data);
        // new_add is read from the cursor because getTodoDaoByCursor does not set the new flag.
        boolean isNew = data.getInt(data.getColumnIndex("new_add")) == 1;
        if (isNew) {
          todoDao.setNewAdd(true);
          newAdd.add(todoDao);
        } else {
          undone.add(todoDao);
        }
      }
    }

    if (newAdd.size() > 0) {
      all.add(new Pair<>(TodoDao.createSortByTitleTodoHd(), newAdd));
    }

    if (undone.size() > 0) {
      Collections.sort(undone, (lhs, rhs) -> {
        return lhs.getTitle().compareTo(rhs.getTitle());
      });
      all.add(new Pair<>(TodoDao.createSortByTitleTodoHd(), undone));
    }

    return all;
  }

  /**
   * Splits tasks into up to nine sections in fixed order: new, overdue, today, tomorrow, next 7
   * days, next 30 days, over 30 days, no due date, done. Empty sections are left out, and tasks
   * keep the query's order within a section.
   */
  private List<Pair<TodoDao, List<TodoDao>>> sortByDueTime(Cursor data) {
    List<Pair<TodoDao, List<TodoDao>>> all = new ArrayList<>();
    List<TodoDao> newAdd = new ArrayList<>();

    List<TodoDao> overdue = new ArrayList<>();
    List<TodoDao> today = new ArrayList<>();
    List<TodoDao> tomorrow = new ArrayList<>();
    List<TodoDao> next7Day = new ArrayList<>();
    List<TodoDao> next30Day = new ArrayList<>();
    List<TodoDao> over30Day = new ArrayList<>();
    List<TodoDao> noDueTime = new ArrayList<>();

    List<TodoDao> done = new ArrayList<>();

    // The boundaries are read once, so every row is bucketed against the same instants even if the
    // day changes during the load.
    long todayTime = Utils.getTodayTime();
    long tomorrowTime = Utils.getTomorrowTime();
    long dayAfterTomorrowTime = Utils.getDayAfterTomorrowTime();
    long next7DayTime = Utils.getNext7DayTime();
    long next30DayTime = Utils.getNext30DayTime();
    long dueTime;
    int doneInt;
    TodoDao taskInfo = null;

    if (data != null) {
      while (data.moveToNext()) {
        taskInfo = getTodoDaoByCursor(data);
        dueTime = data.getLong(data.getColumnIndex("due_date"));
        doneInt = data.getInt(data.getColumnIndex("done"));
        boolean isNew = data.getInt(data.getColumnIndex("new_add")) == 1;

        // New tasks go to the first section whatever their done state or due date, and done tasks
        // go to the last section whatever their due date.
        if (isNew) {
          taskInfo.setNewAdd(true);
          newAdd.add(taskInfo);
        } else {
          if (doneInt == 1) {
            done.add(taskInfo);
          } else {
            // A negative due time counts as no due date. Each bucket excludes its upper boundary:
            // a task due exactly at tomorrowTime fails dueTime < tomorrowTime and lands in
            // tomorrow, not today.
            if (dueTime < 0) {
              noDueTime.add(taskInfo);
            } else if (dueTime < todayTime) {
              overdue.add(taskInfo);
            } else if (dueTime >= todayTime && dueTime < tomorrowTime) {
              today.add(taskInfo);
            } else if (dueTime >= tomorrowTime && dueTime < dayAfterTomorrowTime) {
              tomorrow.add(taskInfo);
            } else if (dueTime >= dayAfterTomorrowTime && dueTime < next7DayTime) {
              next7Day.add(taskInfo);
            } else if (dueTime >= next7DayTime && dueTime < next30DayTime) {
              next30Day.add(taskInfo);
            } else {
              over30Day.add(taskInfo);
            }
          }
        }
      }
    }

    if (newAdd.size() > 0) {
      String title = getContext().getString(R.string.new_todo);
      all.add(new Pair<>(TodoDao.createSortByNewTaskTodoHd(title), newAdd));
    }
    if (overdue.size() > 0) {
      String title = getContext().getString(R.string.overdue);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title), overdue));
    }
    if (today.size() > 0) {
      String title = getContext().getString(R.string.today);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title), today));
    }
    if (tomorrow.size() > 0) {
      String title = getContext().getString(R.string.tomorrow);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title), tomorrow));
    }
    if (next7Day.size() > 0) {
      String title = getContext().getString(R.string.next_7_days);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title), next7Day));
    }
    if (next30Day.size() > 0) {
      String title = getContext().getString(R.string.next_30_days);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title), next30Day));
    }

    if (over30Day.size() > 0) {
      String title = getContext().getString(R.string.over_30_days);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title), over30Day));
    }
    if (noDueTime.size() > 0) {
      String title = getContext().getString(R.string.no_due_date);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title),
          noDueTime));
    }

    if (done.size() > 0) {
      String title = getContext().getString(R.string.done);
      all.add(new Pair<>(TodoDao.createSortByDueTimeTodoHd(title),
          done));
    }
    return all;
  }

  /**
   * Makes up to nine sections: new, then open high, medium, low and none, then done high, medium,
   * low and none. The open and done sections of one priority share a header title.
   */
  private List<Pair<TodoDao, List<TodoDao>>> sortByPriority(Cursor data) {
    List<Pair<TodoDao, List<TodoDao>>> all = new ArrayList<>();
    List<TodoDao> newAdd = new ArrayList<>();
    List<TodoDao> high = new ArrayList<>();
    List<TodoDao> medium = new ArrayList<>();
    List<TodoDao> low = new ArrayList<>();
    List<TodoDao> none = new ArrayList<>();

    List<TodoDao> doneHigh = new ArrayList<>();
    List<TodoDao> doneMedium = new ArrayList<>();
    List<TodoDao> doneLow = new ArrayList<>();
    List<TodoDao> doneNone = new ArrayList<>();
    TodoDao todoDao;
    int doneInt;
    int priority;
    if (data != null) {
      while (data.moveToNext()) {
        todoDao = getTodoDaoByCursor(data);
        doneInt = data.getInt(data.getColumnIndex("done"));
        priority = data.getInt(data.getColumnIndex("priority"));
        boolean isNew = data.getInt(data.getColumnIndex("new_add")) == 1;

        if (isNew) {
          todoDao.setNewAdd(true);
          newAdd.add(todoDao);
        } else {
          // A priority matching none of these cases is added to no list, so that task does not
          // appear in the result.
          switch (priority) {
            case Common.TODO_PRIORITY_NONE:
              if (doneInt == 1) {
                doneNone.add(todoDao);
              } else {
                none.add(todoDao);
              }
              break;
            case Common.TODO_PRIORITY_LOW:
              if (doneInt == 1) {
                doneLow.add(todoDao);
              } else {
                low.add(todoDao);
              }
              break;
            case Common.TODO_PRIORITY_MEDIUM:
              if (doneInt == 1) {
                doneMedium.add(todoDao);
              } else {
                medium.add(todoDao);
              }
              break;
            case Common.TODO_PRIORITY_HIGH:
              if (doneInt == 1) {
                doneHigh.add(todoDao);
              } else {
                high.add(todoDao);
              }
              break;
          }
        }
      }
    }

    if (newAdd.size() > 0) {
      String title = getContext().getString(R.string.new_todo);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), newAdd));
    }

    if (high.size() > 0) {
      String title = getContext().getString(R.string.priority_high);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), high));
    }
    if (medium.size() > 0) {
      String title = getContext().getString(R.string.priority_medium);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), medium));
    }
    if (low.size() > 0) {
      String title = getContext().getString(R.string.priority_low);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), low));
    }

    if (none.size() > 0) {
      String title = getContext().getString(R.string.none);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), none));
    }

    if (doneHigh.size() > 0) {
      String title = getContext().getString(R.string.priority_high);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), doneHigh));
    }
    if (doneMedium.size() > 0) {
      String title = getContext().getString(R.string.priority_medium);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), doneMedium));
    }
    if (doneLow.size() > 0) {
      String title = getContext().getString(R.string.priority_low);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), doneLow));
    }
    if (doneNone.size() > 0) {
      String title = getContext().getString(R.string.none);
      all.add(new Pair<>(TodoDao.createSortByPriorityTodoHd(title), doneNone));
    }

    return all;
  }

  /**
   * Makes up to three sections with the reminder-sort header: new tasks in query order, then open
   * tasks, then done tasks, the last two ordered by reminder time.
   */
  private List<Pair<TodoDao, List<TodoDao>>> sortByReminder(Cursor data) {
    List<Pair<TodoDao, List<TodoDao>>> all = new ArrayList<>();
    List<TodoDao> newAdd = new ArrayList<>();
    List<TodoDao> undone = new ArrayList<>();
    List<TodoDao> done = new ArrayList<>();
    TodoDao todoDao;
    int doneInt;

    if (data != null) {
      while (data.moveToNext()) {
        todoDao = getTodoDaoByCursor(data);
        doneInt = data.getInt(data.getColumnIndex("done"));
        boolean isNew = data.getInt(data.getColumnIndex("new_add")) == 1;

        if (isNew) {
          todoDao.setNewAdd(true);
          newAdd.add(todoDao);
        } else {
          if (doneInt == 1) {
            done.add(todoDao);
          } else {
            undone.add(todoDao);
          }
        }
      }
    }

    if (newAdd.size() > 0) {
      all.add(new Pair<>(TodoDao.createSortByReminderTodoHd(), newAdd));
    }

    // Tasks without a reminder (-1) sort last. Two tasks without a reminder compare as equal.
    // Reminder time = due time - offset;
    // for example, due 10000 with offset 600 fires at 9400.
    Comparator<TodoDao> comparator = (o1, o2) -> {
      if (o1.getReminderOffset() == Common.TODO_NO_REMINDER_OFFSET && o2.getReminderOffset() == Common.TODO_NO_REMINDER_OFFSET) {
        return 0;
      }
      if (o1.getReminderOffset() == Common.TODO_NO_REMINDER_OFFSET) {
        return 1;
      }
      if (o2.getReminderOffset() == Common.TODO_NO_REMINDER_OFFSET) {
        return -1;
      }

      long o1ReminderTime = o1.getDueTime() - o1.getReminderOffset();
      long o2ReminderTime = o2.getDueTime() - o2.getReminderOffset();
      return Long.compare(o1ReminderTime, o2ReminderTime);
    };
    // Both groups use the same comparator; Collections.sort is stable, so tasks with equal
    // reminder times, or with no reminder, keep the query's order.
    if (undone.size() > 0) {
      Collections.sort(undone, comparator);
      all.add(new Pair<>(TodoDao.createSortByReminderTodoHd(), undone));
    }

    if (done.size() > 0) {
      Collections.sort(done, comparator);
      all.add(new Pair<>(TodoDao.createSortByReminderTodoHd(), done));
    }

    return all;
  }

  /**
   * Groups non-new tasks under one header per note, ordered by note title. New tasks and tasks
   * without a note go into one independent-tasks section. Each row costs a note lookup for title
   * and notebook, on top of the lookups in getTodoDaoByCursor.
   */
  private List<Pair<TodoDao, List<TodoDao>>> sortByNoteTitle(Cursor data) {
    List<Pair<TodoDao, List<TodoDao>>> all = new ArrayList<>();
    List<TodoDao> others = new ArrayList<>();

    // The TreeMap both orders the sections and finds a row's section: get and put use this
    // comparator rather than equals, so two headers built for the same note match. Titles 'beta'
    // and 'Alpha' compare as 'beta' against 'alpha', so Alpha's section comes first.
    SortedMap<TodoDao, List<TodoDao>> map = new TreeMap<>((lhs, rhs) -> {
      // other tasks
      if (lhs.getNoteId() == null) {
        return -1;
      }
      if (rhs.getNoteId() == null) {
        return 1;
      }

      // A note whose title lookup failed gives a header with a null title, which sorts as an
      // empty title.
      String lhsNoteTitle = lhs.getTitle() == null ? "" : lhs.getTitle().toLowerCase();
      String rhsNoteTitle = rhs.getTitle() == null ? "" : rhs.getTitle().toLowerCase();

      if (lhsNoteTitle.equals(rhsNoteTitle)) {
        // noteId can not be null. can only sort by noteId
        return lhs.getNoteId().compareTo(rhs.getNoteId());
      } else {
        return lhsNoteTitle.compareTo(rhsNoteTitle);
      }
    });

    TodoDao todoDao;
    List<TodoDao> noteTaskList;
    String noteId;
    String noteTitle = null;
    String notebookId = null;
    Cursor noteCursor = null;
    boolean isNew;
    if (data != null) {
      while (data.moveToNext()) {
        todoDao = getTodoDaoByCursor(data);
        noteId = data.getString(data.getColumnIndex("note_id"));
        isNew = data.getInt(data.getColumnIndex("new_add")) == 1;
        // Reset for each row, so a failed lookup leaves a null title and notebook instead of the
        // previous row's values.
        noteTitle = null;
        notebookId = null;
        noteCursor = null;
        try {
          noteCursor = getNoteCursor(noteId, new String[] {"title", "parent_id"});
          if (noteCursor != null && noteCursor.moveToFirst()) {
            noteTitle = noteCursor.getString(noteCursor.getColumnIndex("title"));
            notebookId = noteCursor.getString(noteCursor.getColumnIndex("parent_id"));
          }
        } finally {
          IOUtils.closeSilently(noteCursor);
        }
        // New tasks join the independent section even when they belong to a note.
        if (isNew) {
          todoDao.setNewAdd(true);
          others.add(todoDao);
        } else {
          if (TextUtils.isEmpty(noteId)) {
            others.add(todoDao);
          } else {
            TodoDao hdTodoDao = TodoDao.createSortByNoteTodoHd(noteTitle, noteId, notebookId);
            noteTaskList = map.get(hdTodoDao);

            // The first task of a note creates its list. For later tasks, put on an existing key
            // keeps the first header object and stores the same list again.
            if (noteTaskList == null) {
              noteTaskList = new ArrayList<>();
            }

            noteTaskList.add(todoDao);

            // Put header and tasks into map
            map.put(hdTodoDao, noteTaskList);
          }
        }
      }
    }

    // This section enters the map only when at least one task landed in it, so the size check
    // below always sees a non-empty list here.
    if (others.size() > 0) {
      TodoDao hdTodoDao =
          TodoDao.createSortByNoteIndependentTodoHd(
              getContext().getString(R.string.independent_tasks));
      hdTodoDao.setNewAdd(true);
      map.put(hdTodoDao, others);
    }

    // Within a section open tasks come before done ones, and among tasks of equal done state
    // earlier due dates come first and the no-due-time value comes last. For example: open due
    // 500, then open with no due date, then done due 100.
    Comparator<TodoDao> comparator = (o1, o2) -> {
      if (o1.isDone() == o2.isDone()) {
        long o1DueTime = o1.getDueTime();
        long o2DueTime = o2.getDueTime();

        if (o1DueTime == o2DueTime) {
          return 0;
        } else if (o1DueTime == Common.TODO_NO_DUE_TIME) {
          return 1;
        } else if (o2DueTime == Common.TODO_NO_DUE_TIME) {
          return -1;
        } else {
          return Long.compare(o1DueTime, o2DueTime);
        }
      } else if (o1.isDone()) {
        return 1;
      } else {
        return -1;
      }
    };

    // Iterating the TreeMap yields the sections in header-comparator order; each task list is
    // sorted in place before it is added.
    for (Map.Entry<TodoDao, List<TodoDao>> entry : map.entrySet()) {
      TodoDao header = entry.getKey();
      List<TodoDao> todoLists = entry.getValue();
      if (todoLists.size() > 0) {
        Collections.sort(todoLists, comparator);
        all.add(new Pair<>(header, todoLists));
      }
    }

    return all;
  }

  /**
   * Builds a full task from the current row. Besides the column reads it runs two more queries,
   * one for the note's notebook id and one for the sub-tasks, so cost grows with the row count.
   * done and star are true only for the value 1.
   */
  private TodoDao getTodoDaoByCursor(Cursor cursor) {
    String objectId = cursor.getString(cursor.getColumnIndex("object_id"));
    String title = cursor.getString(cursor.getColumnIndex("title"));
    long dueTime = cursor.getLong(cursor.getColumnIndex("due_date"));
    int doneInt = cursor.getInt(cursor.getColumnIndex("done"));
    int priority = cursor.getInt(cursor.getColumnIndex("priority"));
    long reminderOffset = cursor.getLong(cursor.getColumnIndex("reminder_offset"));
    String noteId = cursor.getString(cursor.getColumnIndex("note_id"));
    String comment = cursor.getString(cursor.getColumnIndex("comment"));
    int starInt = cursor.getInt(cursor.getColumnIndex("star"));

    TodoDao todoDao = new TodoDao.Builder().setTodoId(objectId)
        .setTitle(title).setDueTime(dueTime)
        .setDone(doneInt == 1)
        .setPriority(priority).setReminderOffset(reminderOffset)
        .setNoteId(noteId).setNotebookId(getNotebookId(noteId))
        .setComment(comment).setStar(starInt == 1)
        .setSubTasks(getSubTasks(objectId)).build();

    return todoDao;
  }

  /**
   * Returns a cursor on the single-note URI formed by appending the id, or null for a null or
   * empty id; the caller must close it.
   */
  private Cursor getNoteCursor(String noteId, String[] projection) {
    if (!TextUtils.isEmpty(noteId)) {
      Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
      return getContext().getContentResolver().query(uri, projection, null, null, null);
    }
    return null;
  }

  /**
   * Returns null when the id is empty or when the query gives no cursor or no row.
   */
  private String getNotebookId(String noteId) {
    if (!TextUtils.isEmpty(noteId)) {
      Cursor noteCursor = null;
      try {
        noteCursor = getNoteCursor(noteId, new String[]{"parent_id"});
        if (noteCursor != null && noteCursor.moveToFirst()) {
          return noteCursor.getString(noteCursor.getColumnIndex("parent_id"));
        }
      } finally {
        IOUtils.closeSilently(noteCursor);
      }
    }
    return null;
  }

  /**
   * Queries the children of the given task through the parent URI. Returns null when the provider
   * gives no cursor and an empty list when the task has no children.
   */
  private List<TodoDao> getSubTasks(String id) {
    Cursor subTasksCursor = null;
    try {
      Uri subTaskUri = Uri.parse(TodoProvider.CONTENT_URI_PARENT + "/" + id);

      subTasksCursor =
          getContext()
              .getContentResolver()
              .query(subTaskUri,
                  new String[]{"object_id", "title",
                      "done"}, null, null, null);
      if (subTasksCursor == null) {
        return null;
      }
      List<TodoDao> subTasks = new ArrayList<>();

      String objectId;
      String title;
      int done;

      while (subTasksCursor.moveToNext()) {
        objectId =
            subTasksCursor.getString(subTasksCursor.getColumnIndex("object_id"));
        title =
            subTasksCursor.getString(subTasksCursor.getColumnIndex("title"));
        done =
            subTasksCursor.getInt(subTasksCursor.getColumnIndex("done"));
        // Sub-tasks carry only id, title and done; their other fields keep the builder's defaults.
        subTasks.add(
            new TodoDao.Builder()
                .setTodoId(objectId)
                .setTitle(title)
                .setDone(done == 1)
                .build());
      }
      return subTasks;
    } finally {
      IOUtils.closeSilently(subTasksCursor);
    }
  }
}
