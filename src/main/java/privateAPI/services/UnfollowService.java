package privateAPI.services;

import com.evvirex.callbacks.CompletionCallback;

import java.util.List;

import privateAPI.callbacks.FinishedCallback;
import privateAPI.callbacks.ResultCallback;

public class UnfollowService {

    public static void update(String pk, CompletionCallback callback) {
        // TODO(issue 4)
    }

    public static void refreshLikers(String pk, List<String> userIds, FinishedCallback callback) {
        // TODO(issue 5)
    }

    public static void loadMedia(String pk, ResultCallback<List<String>> callback) {
        // TODO(issue 5)
    }

    public static void fetchUnfollowTime(String pk, ResultCallback<Long> callback) {
        // TODO(issue 5)
    }
}
