/*
 * Stand-in for the remote music services (SoundCloud, MixCloud), which can't be reached from here:
 * each service keeps its account and its tracks on this machine, under the app's files in
 * remote_media/<SERVICE>/: account.properties (name, password, token; the account is not
 * premium), tracks/ (the files that browsing lists and whose address is the local file) and
 * uploads/ (the mixes uploaded, each with a .properties file of its details).
 */
package djstandin;

import android.content.Context;
import android.net.Uri;

import com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class RemoteStore {

    /** Where a sign-in page sends the user back to (ShareActivity's intent filter). */
    static final String REDIRECT_SCHEME = "cdjremote";

    private final File root;

    RemoteStore(Context context) {
        root = new File(context.getFilesDir(), "remote_media");
    }

    File dir(RemoteServices s, String sub) {
        File d = new File(new File(root, s.name()), sub);
        d.mkdirs();
        return d;
    }

    private File accountFile(RemoteServices s) {
        return new File(dir(s, ""), "account.properties");
    }

    Properties account(RemoteServices s) {
        Properties p = new Properties();
        File f = accountFile(s);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException ignored) {
            }
        }
        return p;
    }

    void saveAccount(RemoteServices s, Properties p) {
        try (OutputStream out = new FileOutputStream(accountFile(s))) {
            p.store(out, null);
        } catch (IOException ignored) {
        }
    }

    String token(RemoteServices s) {
        return account(s).getProperty("token");
    }

    /**
     * The service's sign-in: a name and a password open the account (made on first sign-in);
     * another password than the account's is refused. Returns the new token, or null.
     */
    String signIn(RemoteServices s, String name, String password) {
        if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
            return null;
        }
        Properties p = account(s);
        if (p.getProperty("name") != null
                && (!p.getProperty("name").equals(name) || !p.getProperty("password").equals(password))) {
            return null;
        }
        p.setProperty("name", name);
        p.setProperty("password", password);
        p.setProperty("token", UUID.randomUUID().toString());
        saveAccount(s, p);
        return p.getProperty("token");
    }

    void signOut(RemoteServices s) {
        Properties p = account(s);
        p.remove("token");
        saveAccount(s, p);
    }

    /** The sign-in page, a local file with a form that goes back to the app's redirect address. */
    String signInPage(RemoteServices s) {
        File page = new File(dir(s, ""), "signin.html");
        String html = "<html><body><form method=\"get\" action=\"" + REDIRECT_SCHEME + "://"
                + s.name().toLowerCase() + "/auth\">"
                + "<input name=\"name\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\"/></form></body></html>";
        try (OutputStream out = new FileOutputStream(page)) {
            out.write(html.getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
        return Uri.fromFile(page).toString();
    }

    /** The tracks held, sorted by name, whose name holds the query (all if none). */
    List<File> tracks(RemoteServices s, String query) {
        File[] files = dir(s, "tracks").listFiles();
        List<File> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (query == null || query.isEmpty() || f.getName().toLowerCase().contains(query.toLowerCase())) {
                result.add(f);
            }
        }
        return result;
    }
}
