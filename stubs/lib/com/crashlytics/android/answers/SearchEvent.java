// Stand-in for Crashlytics Answers (not served): com.crashlytics.android.answers.SearchEvent.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String query) {
        return this;
    }
}
