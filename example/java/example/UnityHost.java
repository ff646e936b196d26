// The Unity host example. Unity loads these plug-ins and can't run here, so this plays its part
// under Robolectric: it creates an Activity, sets UnityPlayer.currentActivity, and runs a calls
// file, one call a line: "<full class name> <static method> [args…]" (args as text, ints,
// true/false, "quoted text", null, and activity for the current Activity), "wait <ms>" (idles the
// main looper and lets background work run that long) and "back" (the back key on the top screen).
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so Activity, Looper and Intent behave as they would on a device. main
 * starts the single test method through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Matches one word at a time. A double-quoted run loses its quotes and goes into group 1, and
     * it may be empty or hold spaces. Any other run of non-space characters goes into group 2. For
     * the line a.B m "x y" 3 it yields a.B, m, x y and 3.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * Holds the open screens, newest on top. The first is the plain Activity built in run.
     * openStartedScreens pushes each Activity started through an Intent, and back pops one once it
     * is finishing.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /**
     * JUnit gives the test method no arguments, so the calls file path travels in a system
     * property, and args[0] must be present. Prints each failure's trace, then exits with 0 on
     * success and 1 otherwise.
     */
    public static void main(String[] args) {
        System.setProperty("unity.calls", args[0]);
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup drives the Activity through create, start and resume, so plug-in code sees a
        // resumed Activity as UnityPlayer.currentActivity.
        screens.push(Robolectric.buildActivity(Activity.class).setup());
        UnityPlayer.currentActivity = screens.peek().get();
        // Sends android.util.Log output, including the SDK's log lines, to standard output next to
        // the printed call results.
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            List<String> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(line);
            while (matcher.find()) {
                // Group 1 is null unless the quoted branch matched, so a quoted word keeps its
                // inner text, even when that text is empty.
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            // Skips blank lines and lines whose first word starts with #.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            if (words.get(0).equals("wait")) {
                // wait needs a second word. A missing or non-numeric one throws, and the run ends
                // as a failure.
                idleFor(Long.parseLong(words.get(1)));
            } else if (words.get(0).equals("back")) {
                back();
            } else {
                // String concatenation prints a void method's result as null.
                System.out.println("call " + line.trim() + " -> " + call(words));
            }
            // Builds and pushes the Activities that this command started, so a later back acts on
            // the newest screen.
            openStartedScreens();
        }
    }

    /**
     * Makes at least one pass, even for 0 ms. Each pass runs the main-looper tasks that are due,
     * opens the screens they started, then sleeps 10 ms so other threads such as the request
     * sender can progress. For example, wait 100 gives about ten passes.
     */
    private void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            openStartedScreens();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Pops and tears down the top screen only when onBackPressed left it finishing; otherwise it
     * stays on top. Needs an open screen, because peek returns null on an empty deque.
     */
    private void back() {
        ActivityController<? extends Activity> top = screens.peek();
        System.out.println("back on " + top.get().getClass().getName());
        top.get().onBackPressed();
        if (top.get().isFinishing()) {
            screens.pop();
            top.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void openStartedScreens() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedActivity consumes the recorded Intents one by one, so each started
        // Activity is built once. The Intent must name an explicit component, because its class is
        // loaded by name.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("screen opened " + screen.getName());
            // Building with the Intent lets the screen read its extras, as SurveyActivity does in
            // onCreate.
            screens.push(Robolectric.buildActivity(screen, intent).setup());
        }
    }

    /**
     * getMethods returns public methods, inherited ones included. The first static method whose
     * name equals the second word and whose parameter count equals the number of remaining words
     * is the one converted and invoked. A word that fails to convert throws out of here rather
     * than moving on to another overload.
     */
    private static Object call(List<String> words) throws Exception {
        for (Method method : Class.forName(words.get(0)).getMethods()) {
            if (!method.getName().equals(words.get(1)) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != words.size() - 2) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = value(types[i], words.get(i + 2));
            }
            try {
                return method.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Returns a description instead of rethrowing, so one throwing call does not stop
                // the remaining lines.
                return "threw " + e.getCause();
            }
        }
        return "no such static method";
    }

    /**
     * null becomes null for any parameter type. activity becomes the current Activity only when
     * the type accepts it; otherwise the word itself is passed. int and boolean types are parsed,
     * and parseBoolean gives false for any text other than true in any case. Everything else is
     * passed as the String.
     */
    private static Object value(Class<?> type, String text) {
        if (text.equals("null")) {
            return null;
        } else if (text.equals("activity") && type.isInstance(UnityPlayer.currentActivity)) {
            return UnityPlayer.currentActivity;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }
}
