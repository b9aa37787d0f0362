/*
 * Wraps a to-do list answer: data holds the list of to-do entries, and each level stays null
 * unless the response filled it.
 */
package com.zalvono.dsnote.vos.api;

import java.util.List;

/**
 * Response wrapper for the to-do list; todos is null when the answer has none.
 */
public class TodoListVo extends BasicVo {
    public static class TodoListDataVo {
        private List<TodoVo.TodoDataVo> todos;

        public List<TodoVo.TodoDataVo> getTodos() { return todos; }
    }

    private TodoListDataVo data;

    public TodoListDataVo getData() { return data; }
}
