/*
 * One instance, made lazily, holds a list of per-issue records. Each record has counters and a
 * list of per-article records, and each article record counts audio and video presses by name.
 * Callers reach the instance through getInstance and update records in place through their public
 * fields and methods.
 */
package com.calvevio.buttonview.LayoutModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading statistics of the issues, kept in memory for the whole process.
 */
public class StatsMasterSingleton {

    private static StatsMasterSingleton _instance;

    public List<IssueStats> _issues = new ArrayList<IssueStats>();

    private StatsMasterSingleton() {
    }

    /**
     * synchronized, so two first calls on different threads cannot each make an instance.
     */
    public static synchronized StatsMasterSingleton getInstance() {
        if (_instance == null) {
            _instance = new StatsMasterSingleton();
        }
        return _instance;
    }

    /**
     * Position of the issue's record in _issues, or -1 when it has none.
     */
    public int getIssuePos(int issueId) {
        for (int i = 0; i < _issues.size(); i++) {
            if (_issues.get(i).issueId == issueId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the issue's record when it is new, then counts each flag that is true.
     */
    public void updateIssueStat(int issueId, boolean downloaded, boolean opened, boolean cancelled, boolean failed) {
        int pos = getIssuePos(issueId);
        if (pos == -1) {
            _issues.add(new IssueStats(issueId));
            // The new record was just added at the end, so its position is size minus one.
            pos = _issues.size() - 1;
        }
        // Several flags may be true in one call, and each raises its own counter. A first call
        // with downloaded and opened true leaves downloads and opens at 1 and the other two
        // counters at 0.
        IssueStats issue = _issues.get(pos);
        if (downloaded) {
            issue.downloads++;
        }
        if (opened) {
            issue.opens++;
        }
        if (cancelled) {
            issue.cancels++;
        }
        if (failed) {
            issue.failures++;
        }
    }

    public static class IssueStats {
        public final int issueId;
        public int downloads;
        public int opens;
        public int cancels;
        public int failures;
        public List<ArticleStats> _articles = new ArrayList<ArticleStats>();

        IssueStats(int issueId) {
            this.issueId = issueId;
        }

        /**
         * Gives the article at position its record; one it already has is kept.
         */
        public void newIssueArticle(String title, int position) {
            // Only appends. A position equal to the count adds at the end, and a smaller one keeps
            // the existing record. A larger one makes List.add throw IndexOutOfBoundsException.
            if (position >= _articles.size()) {
                _articles.add(position, new ArticleStats(title));
            }
        }
    }

    public static class ArticleStats {
        public final String title;
        public int views;
        public float time;
        public Map<String, Integer> audioPresses = new HashMap<String, Integer>();
        public Map<String, Integer> videoPresses = new HashMap<String, Integer>();

        ArticleStats(String title) {
            this.title = title;
        }

        public void setViews(int views) {
            this.views = views;
        }

        public void setTime(float time) {
            this.time = time;
        }

        public void audioPressed(String name) {
            count(audioPresses, name);
        }

        public void videoPressed(String name) {
            count(videoPresses, name);
        }

        private static void count(Map<String, Integer> presses, String name) {
            // The first press of a name stores 1, and each later press adds one to the stored
            // count.
            Integer before = presses.get(name);
            presses.put(name, before == null ? 1 : before + 1);
        }
    }
}
