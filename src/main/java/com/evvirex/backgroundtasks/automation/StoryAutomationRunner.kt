package com.evvirex.backgroundtasks.automation

import android.util.Pair
import appDataRoom.data.entities.ActionDone
import com.android.volley.Response
import com.android.volley.VolleyError
import com.evvirex.App
import com.evvirex.backgroundtasks.automation.models.ActionCallback
import com.evvirex.backgroundtasks.automation.models.ReelRequestParams
import privateAPI.models.output.Containers.UserStoryFeedOutput
import privateAPI.models.output.FalconFeed.FalconUserShortOutput
import privateAPI.models.output.FollowersFalconOutput
import privateAPI.models.output.TagFeedOutput
import privateAPI.services.AccountApiService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class StoryAutomationRunner(
    private val currentUserPk: String,
    private val tags: List<Pair<String, Int>>,
    private val errorListener: Response.ErrorListener
) {
    private val delayMillis = 500L
    private val maxPerRun = AutomationController.limitFor(6, currentUserPk)

    private var processedCount = 0
    private var hasStarted = false

    private fun lastSeenStoryTime(targetPk: String): Long {
        // A missing record or a non-positive time counts as 0, so any user with a positive
        // latest_reel_media passes the filter.
        return App.getInstance().getDatabase().historyDao().getActionDone(currentUserPk, targetPk)
            ?.lastSeenStory?.takeIf { it > 0 } ?: 0L
    }

    private fun enqueueReelAutomation(reel: UserStoryFeedOutput.Reel, tagPair: Pair<String, Int>) {
        AutomationScheduler.enqueue(
            ReelRequestParams().apply {
                tag = currentUserPk
                code = 25
                errorListener = this@StoryAutomationRunner.errorListener
                callback = object : ActionCallback {
                    override fun execute() {
                        // Writes one ActionDone per author. It records how many of that author's
                        // stories were in the reel and the newest taken_at, which
                        // lastSeenStoryTime reads back on later runs.
                        reel.items
                            .groupBy { it.user.pk }
                            .forEach { (_, storiesByAuthor) ->
                                val latestStory = storiesByAuthor.maxByOrNull { it.taken_at }!!
                                ActionDone.create(
                                    tag, null,
                                    storiesByAuthor.first().user,
                                    tagPair.second, 6, 25,
                                    null, tagPair.first, storiesByAuthor.size, latestStory.taken_at
                                ).save()
                            }
                    }
                }
                this.reel = reel
            }
        )
        // The quota counts enqueued reels, not stories. It goes up as soon as a reel is queued,
        // before its callback has run.
        processedCount++
    }

    private fun handleTagFeed(output: TagFeedOutput, tag: Pair<String, Int>) {
        output.story?.takeUnless {
            // Skips a feed story with no items or with nothing newer than what is already seen.
            it.items.isNullOrEmpty() || it.seen >= it.latest_reel_media
        }?.let { enqueueReelAutomation(it, tag) }
    }

    private fun remainingQuota(): Int {
        val remaining = maxPerRun - processedCount
        // Clamped so callers can compare against 0 even if processedCount has passed maxPerRun.
        return if (remaining < 0) 0 else remaining
    }

    suspend fun process() {
        // One instance handles a single pass over tags. A second call fails instead of counting
        // against the same quota.
        if (hasStarted) throw IllegalStateException("Cannot run multiple times.")
        hasStarted = true

        for (tag in tags) {
            if (remainingQuota() == 0) return
            when (tag.second) {
                60 -> processFollowerTag(tag)
                70 -> processFollowingTag(tag)
                50 -> processLocationTag(tag)
                40 -> processHashtagTag(tag)
                else -> throw IllegalStateException("Invalid tag type")
            }
            // Waits 2000 ms (500 × 4) between tags.
            delay(delayMillis * 4)
        }
    }

    private suspend fun processHashtagTag(tag: Pair<String, Int>) {
        val feed = fetchHashtagFeed(tag.first)
        delay(delayMillis)
        handleTagFeed(feed, tag)
        delay(delayMillis)
    }

    private suspend fun processLocationTag(tag: Pair<String, Int>) {
        val feed = fetchLocationFeed(tag.first)
        delay(delayMillis)
        handleTagFeed(feed, tag)
        delay(delayMillis)
    }

    private suspend fun processFollowerTag(tag: Pair<String, Int>) {
        val followers = fetchFollowers(tag.first)
        delay(delayMillis)
        processUserList(followers.users, tag)
    }

    private suspend fun processFollowingTag(tag: Pair<String, Int>) {
        val followings = fetchFollowings(tag.first)
        delay(delayMillis)
        processUserList(followings.users, tag)
    }

    private suspend fun processUserList(
        users: List<FalconUserShortOutput>,
        tag: Pair<String, Int>
    ) {
        // Keeps only users whose newest story is newer than the last one recorded for them, then
        // trims the list to the remaining quota. For example, with a quota of 3 and 10 matching
        // users, only the first 3 are fetched.
        val eligibleUsers = users
            .filter { it.latest_reel_media > lastSeenStoryTime(it.pk) }
            .let { if (it.size > remainingQuota()) it.subList(0, remainingQuota()) else it }
        for (user in eligibleUsers) {
            // Checked again on each pass because enqueueing a reel raises processedCount.
            if (remainingQuota() == 0) return
            getAndMarkStoriesOfUserSeen(user, tag)
        }
    }

    private suspend fun getAndMarkStoriesOfUserSeen(
        user: FalconUserShortOutput,
        tag: Pair<String, Int>
    ) {
        val stories = fetchUserStories(user.pk)
        delay(delayMillis)
        stories.reel
            ?.takeUnless { it.items.isNullOrEmpty() }
            ?.let {
                enqueueReelAutomation(it, tag)
                delay(delayMillis)
            }
    }

    /**
     * A Volley error callback resumes with that exception, so run passes it to errorListener
     * unwrapped.
     */
    private suspend fun fetchLocationFeed(tag: String) =
        suspendCoroutine<TagFeedOutput> { continuation ->
            AccountApiService.getInstance().getLocationTagFeed(
                tag,
                currentUserPk,
                { continuation.resume(it) },
                { continuation.resumeWithException(it) }
            )
        }

    private suspend fun fetchHashtagFeed(tag: String) =
        suspendCoroutine<TagFeedOutput> { continuation ->
            AccountApiService.getInstance().getHashtagFeed(
                null,
                tag,
                currentUserPk,
                { continuation.resume(it) },
                { continuation.resumeWithException(it) }
            )
        }

    private suspend fun fetchFollowers(pk: String) =
        suspendCoroutine<FollowersFalconOutput> { continuation ->
            AccountApiService.getInstance().getFollowers(
                pk,
                "",
                currentUserPk,
                { continuation.resume(it) },
                { continuation.resumeWithException(it) }
            )
        }

    private suspend fun fetchFollowings(pk: String) =
        suspendCoroutine<FollowersFalconOutput> { continuation ->
            AccountApiService.getInstance().getFollowing(
                pk,
                "",
                currentUserPk,
                { continuation.resume(it) },
                { continuation.resumeWithException(it) }
            )
        }

    private suspend fun fetchUserStories(pk: String) =
        suspendCoroutine<UserStoryFeedOutput> { continuation ->
            AccountApiService.getInstance().getUserStories(
                pk,
                currentUserPk,
                { continuation.resume(it) },
                { continuation.resumeWithException(it) }
            )
        }

    fun run() {
        // Fire-and-forget: every failure reaches the caller only through errorListener.
        GlobalScope.launch {
            try {
                process()
            } catch (ex: VolleyError) {
                errorListener.onErrorResponse(ex)
            } catch (ex: Exception) {
                errorListener.onErrorResponse(VolleyError("AUTOMATION_ERROR", ex))
            }
        }
    }
}
