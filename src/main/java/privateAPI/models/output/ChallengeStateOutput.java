/*
 * Parsed answer of every challenge request in AccountApiService; it has only getters, so its
 * fields come from the answer alone.
 */
package privateAPI.models.output;

/**
 * A step of the verification challenge; logged_in_user is set once the right code was sent.
 */
public class ChallengeStateOutput {
    private StepData step_data;
    private FalconUserFullOutput logged_in_user;

    public StepData getStep_data() {
        return step_data;
    }

    public FalconUserFullOutput getLogged_in_user() {
        return logged_in_user;
    }

    /**
     * Contact points of the current step: email, raw and formatted phone number, and
     * contact_point.
     */
    public static class StepData {
        private String email;
        private String phone_number;
        private String phone_number_formatted;
        private String contact_point;

        public String getEmail() {
            return email;
        }

        public String getPhone_number() {
            return phone_number;
        }

        public String getPhone_number_formatted() {
            return phone_number_formatted;
        }

        public String getContact_point() {
            return contact_point;
        }
    }
}
