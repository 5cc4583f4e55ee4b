/*
 * Extends a Retrofit error by reading the HTTP response body as a JSON array of Error models with
 * Lanravo.GSON. The public constructor copies an existing RetrofitError into the package-private
 * one, which does the parse.
 */
package retrofit;

import com.lanravo.Lanravo;
import timber.log.Timber;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.client.Response;
import retrofit.converter.Converter;

public class LanravoError extends RetrofitError {

    private com.lanravo.model.Error[] errors;

    LanravoError(String message, String url, Response response, Converter converter, Type successType, Kind kind, Throwable exception) {
        super(message, url, response, converter, successType, kind, exception);
        try {
            errors = Lanravo.GSON.fromJson(new InputStreamReader(getResponse().getBody().in()), com.lanravo.model.Error[].class);
        }
        catch (IOException e) {
            Timber.e("Could not parse errors", e);
        }
        catch (NullPointerException e) {
            // A missing response or body surfaces here as a NullPointerException and is logged,
            // not rethrown.
            Timber.e("RetrofitError null, probably caused by timeout");
        }
        catch (Exception e) {
            Timber.e("New retrofit error...");
            e.printStackTrace();
        }
    }

    public LanravoError(RetrofitError error) {
        // Passes a null converter, so only the Lanravo.GSON parse above fills errors.
        this(error.getMessage(), error.getUrl(), error.getResponse(), null, error.getSuccessType(), error.getKind(), error.getCause());
    }

    /**
     * Null whenever parsing threw, since the field is only assigned when the parse succeeds.
     */
    public com.lanravo.model.Error[] getErrors(){
        return errors;
    }
}
