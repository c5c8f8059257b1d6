/*
 * Drives the Facebook wrapper through the calls an app activity makes: init, lifecycle onCreate,
 * then the shared instance. The instance is logged out first, so no test sees an earlier test's
 * login. Every callback writes into two shared fields, result and error, which the tests read
 * after idling the main looper. Dialogs are driven by clicking buttons found by tag in the dialog
 * shown last. The tests cover login and user data, friends, batched user lookups, game requests,
 * wall posts and the way errors reach callbacks.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Facebook as MainActivity reaches it: MCSocial.init, MCSLifecycle, then MCSFacebook.instance(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSFacebookTest {
    /**
     * The user id the tests expect for the logged-in account; the avatar URL and post ids are
     * checked against it.
     */
    private static final String ME = "100000000000001";

    private Activity activity;
    private MCSFacebook facebook;
    /**
     * Shared by every callback below. A later callback overwrites an earlier value, so each
     * assertion reads the latest outcome.
     */
    private Object result;
    private MCSocialException error;

    @Before
    public void init() {
        MCSocial.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCSLifecycle.onCreate(activity);
        facebook = MCSFacebook.instance();
        // Logging out here drops any login left from an earlier test on the shared instance.
        facebook.logout();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Login completes on the main looper, so the looper is idled before the caller checks result
     * or error.
     */
    private void login() {
        facebook.login(new MCSocial.LoginCallback() {
            public void onSuccess(MCSocial social) {
                result = social;
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        idle();
    }

    private final MCSocial.UserCallback userCallback = new MCSocial.UserCallback() {
        public void onSuccess(MCSocial social, MCSUser user) {
            result = user;
        }

        public void onError(MCSocial social, MCSocialException e) {
            error = e;
        }
    };

    private final MCSocial.PostOnWallCallback postCallback = new MCSocial.PostOnWallCallback() {
        public void onSuccess(MCSocial social, MCSPost post) {
            result = post;
        }

        public void onError(MCSocial social, MCSocialException e) {
            error = e;
        }
    };

    private final MCSocial.InviteCallback inviteCallback = new MCSocial.InviteCallback() {
        public void onSuccess(MCSocial social, MCSInvite invite) {
            result = invite;
        }

        public void onError(MCSocial social, MCSocialException e) {
            error = e;
        }
    };

    /** The user presses a button of the Facebook dialog that is showing. */
    private void press(String button) {
        idle();
        // The button is found by its tag, so the argument must be the tag the dialog gives, such
        // as Send or Cancel. Idling before the click lets the dialog appear, and idling after it
        // lets the callback run.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(button).performClick();
        idle();
    }

    @Test
    public void loginGivesTokenAndTheUsersIdNameAndPicture() {
        login();
        assertEquals(facebook, result);
        assertTrue(facebook.isLoggedIn());
        MCSAuthInfo authInfo = facebook.getAuthInfo();
        // The auth info must hold the same token as the SDK's current access token, and no secret.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), authInfo.accessToken());
        assertTrue(authInfo.accessToken().length() > 0);
        assertNull(authInfo.tokenSecret());

        facebook.getCurrentUser(userCallback);
        idle();
        MCSUser user = (MCSUser) result;
        assertEquals(ME, user.userId());
        assertEquals("Local Tester", user.nick());
        // The avatar URL is built from the user id and the size asked for.
        assertEquals("https://graph.facebook.com/" + ME + "/picture?width=640&height=640", user.getAvatarUrl(640, 640));

        // Logout clears both the logged-in state and the auth info.
        facebook.logout();
        assertFalse(facebook.isLoggedIn());
        assertNull(facebook.getAuthInfo());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendsListGivesTheFriendsWhoPlay() {
        login();
        // The ids from the friends list go straight to getUsers inside the first callback, so
        // result ends up as the user list. Three friends are expected, in the order given.
        facebook.getFriendsIds(new MCSocial.UserIdsCallback() {
            public void onSuccess(MCSocial social, List<String> ids) {
                social.getUsers(ids, new MCSocial.UserListCallback() {
                    public void onSuccess(MCSocial social, List<MCSUser> users) {
                        result = users;
                    }

                    public void onError(MCSocial social, MCSocialException e) {
                        error = e;
                    }
                });
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        idle();
        List<MCSUser> friends = (List<MCSUser>) result;
        assertEquals(3, friends.size());
        assertEquals("100000000000002", friends.get(0).userId());
        assertEquals("Anna Friend", friends.get(0).fullName());
        assertEquals("Clara Friend", friends.get(2).fullName());
    }

    @Test
    public void usersOfSeveralFailingBatchesGiveOneError() {
        login();
        final List<MCSocialException> errors = new ArrayList<MCSocialException>();
        // two batches of ids that Facebook doesn't know
        List<String> ids = new ArrayList<String>();
        // Ids 900 to 959 are all unknown. Both batches fail, yet exactly one error must reach the
        // callback, with code 803.
        for (int i = 0; i < 60; i++) ids.add(String.valueOf(900 + i));
        facebook.getUsers(ids, new MCSocial.UserListCallback() {
            public void onSuccess(MCSocial social, List<MCSUser> users) {
                result = users;
            }

            public void onError(MCSocial social, MCSocialException e) {
                errors.add(e);
            }
        });
        idle();
        assertEquals(1, errors.size());
        assertEquals(803, errors.get(0).getCode());
    }

    @Test
    public void gameRequestGoesToTheFriendsWhoDontPlayYet() {
        login();
        MCSInvite invite = new MCSInvite();
        invite.message = "Join me";
        // nonUsers asks for friends who do not play yet. After Send, the invite records the one
        // such id.
        invite.nonUsers = true;
        facebook.sendGameRequest(invite, inviteCallback);
        press("Send");
        assertEquals(invite, result);
        assertEquals(Arrays.asList("100000000000005"), invite.invitedUserIds());
    }

    @Test
    public void gameRequestToGivenIdsCanBeCanceled() {
        login();
        MCSInvite invite = new MCSInvite();
        // Only this given id is invited. Pressing Cancel reaches the callback as
        // MCSUserCancelException.
        invite.userIdsToInvite().add("100000000000002");
        facebook.sendGameRequest(invite, inviteCallback);
        press("Cancel");
        assertTrue(error instanceof MCSUserCancelException);
    }

    @Test
    public void wallPostIsPublishedWithAndWithoutTheDialog() {
        login();
        MCSPost post = new MCSPost();
        // A post with an empty message but a name and link is published without a dialog; its id
        // starts with the user id and an underscore.
        post.message = "";
        post.name = "Evolution";
        post.link = "https://example.com/evolution";
        facebook.postOnWall(post, postCallback);
        idle();
        assertTrue(((MCSPost) result).postId().startsWith(ME + "_"));

        MCSPost dialogPost = new MCSPost();
        dialogPost.link = "https://example.com/evolution";
        // The dialog post has only a link. Pressing Send sets its post id on the same object
        // passed in.
        facebook.postOnWallDialog(dialogPost, postCallback);
        press("Send");
        assertEquals(dialogPost, result);
        assertTrue(dialogPost.postId().startsWith(ME + "_"));
    }

    @Test
    public void errorsReachTheCallbacks() {
        // Before login, the user call fails with MCSNotLoggedInException.
        facebook.getCurrentUser(userCallback);
        idle();
        assertTrue(error instanceof MCSNotLoggedInException);

        login();
        MCSPost empty = new MCSPost();
        empty.message = "";
        // An empty message with no name or link is refused with code 100 and the API's message.
        facebook.postOnWall(empty, postCallback);
        idle();
        assertEquals(100, error.getCode());
        assertEquals("(#100) Missing message or attachment", error.getDescription());

        facebook.getUser("123", userCallback);
        idle();
        assertEquals(803, error.getCode());

        // After logout and onStop the wrapper has no activity to log in from. error is reset
        // first, so the assertion sees only this failure.
        facebook.logout();
        MCSLifecycle.onStop(activity);
        error = null;
        login();
        assertEquals("No activity to log in from", error.getDescription());
    }
}
