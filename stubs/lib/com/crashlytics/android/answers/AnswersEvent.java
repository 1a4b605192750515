// Stand-in for Crashlytics Answers (not served): com.crashlytics.android.answers.AnswersEvent, base of the events.
package com.crashlytics.android.answers;

public abstract class AnswersEvent<T extends AnswersEvent> {
    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        return (T) this;
    }
}
