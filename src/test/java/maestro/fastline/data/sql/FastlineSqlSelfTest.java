package maestro.fastline.data.sql;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ORM's own self-test: it throws on the first failed check.
 */
@RunWith(RobolectricTestRunner.class)
public class FastlineSqlSelfTest {

    @Test
    public void selfTestPasses() {
        FastlineSqlTest.test(RuntimeEnvironment.getApplication());
    }
}
