// Build step: rewrites the android.support references of the copied AAR files to androidx, in place,
// with Jetifier's processor (com.android.tools.build.jetifier:jetifier-processor).
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        // Each argument is one file path; with no arguments nothing is rewritten.
        for (String path : args) {
            File in = new File(path);
            // The result is written beside the input, lib.aar becoming lib.aar.jetified, and later
            // moved back over the input so the rewrite lands in place.
            File out = new File(path + ".jetified");
            processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
            // REPLACE_EXISTING is needed because the input still exists; without it the move
            // throws and the jetified copy stays beside it.
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
