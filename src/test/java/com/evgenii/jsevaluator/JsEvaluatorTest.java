package com.evgenii.jsevaluator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Recommendations: FormActivity.processRecommendations runs "responses = ...; caseData = ...;
 * var rank = condition; if (rank > 0) { instructions }" and adds a recommendation unless the
 * result is null or "undefined". A false rank must give "undefined" (as in a browser), not the
 * value of caseData, which Rhino's own completion rules would give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsEvaluatorTest {
    @Test
    public void recommendationScriptGivesInstructionsOnlyWhenRanked() throws InterruptedException {
        final List<String> results = new ArrayList<>();
        JsCallback callback = new JsCallback() {
            @Override
            public void onResult(String result) {
                results.add(result);
            }
        };
        String data = "responses = {\"pain\": 7}; caseData = {\"age\": 70};";
        JsEvaluator evaluator = new JsEvaluator(RuntimeEnvironment.getApplication());
        evaluator.evaluate(data + "var rank = responses.pain > 5; if (rank > 0) {'<p>Pain ' + responses.pain + '</p>'}", callback);
        evaluator.evaluate(data + "var rank = caseData.age < 18; if (rank > 0) {'<p>Child</p>'}", callback);
        evaluator.evaluate(data + "var rank = ; if (rank > 0) {'x'}", callback);
        for (int i = 0; i < 100 && results.size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("<p>Pain 7</p>", "undefined", null), results);
    }
}
