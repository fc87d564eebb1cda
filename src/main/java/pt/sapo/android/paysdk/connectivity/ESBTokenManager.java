/*
 * Keeps a token for each environment as two string halves: the first half sits in this class and
 * the second in the nested TokenPartII. setToken cuts a new token at a random point and overwrites
 * both halves for the given environment. getToken joins the halves chosen by PayConstants.envType.
 * All halves are static fields shared across the process.
 */
package pt.sapo.android.paysdk.connectivity;

import android.text.TextUtils;

import java.util.Random;

import pt.sapo.android.paysdk.constants.PayConstants;

/**
 * Keeps the ESB token for each environment split in two parts.
 */
public class ESBTokenManager {

	private static String PROD_1 =
			"1a45e52e06c2d173170e601bafd9eb4d2f9bfbb53130e9df88d9e854a3e8a51a36b283c83c0bf952c6c3870603baeb5070222782f5f388ba8b5b8234079159652e8a022a7f0faa";

	private static String DEV_1 =
			"0b3ca4d2e7e4886ccf49b769b6355d36817adb32088f1069be09257b02324a7a61ab3eeae8a5981c263623ef30cde39f43d9dd5a951c5ec488032a8126776721e976a592ff575255d4ccdbcadababaee0470a25d03f740d743e7fa2bd4502be617159e87711c";

	private static String STG_1 =
			"35ba9f1145448d86d29bbfe512a4765c1a2b9e54b1e8a16bd7d12d4522630fe53e2c2b3b3cae6b6d9e0f2e35b837cbc8735a7b50affd65e8305e02362a1fb3dcced722d9f0d9439145c44f7bd73aa56994194b6bf44d8b33df3ca076f60d9633971be46fed6f0d7e0ec38f41c1be60898bfa902dbe010c5e1271b18f4f90d773af41747a63286c771d7fa3fda5cdc28367abfb4a59c1e16ea58cfd682d9766dc75d21d5d7c49ed4d5aa39";

	public static void setToken(String token, EnvironmentType envType) {
		if (!TextUtils.isEmpty(token)) {
			// split string in 2 parts
			Random rand = new Random();
			// nextInt(length - 1) returns 0 to length - 2, so the token needs at least two
			// characters because nextInt rejects a bound of zero.
			int index = rand.nextInt(token.length() - 1);
			// Moving 0 up to 1 keeps the cut in 1..length-2, so both halves are non-empty. For
			// example, "ab" gets nextInt(1) = 0, which becomes 1, giving "a" and "b".
			if (index == 0) {
				index += 1;
			}

			String token1 = token.substring(0, index);
			String token2 = token.substring(index, token.length());

			// The else branch also takes STAGING, SANDBOX and a null envType, so those all write
			// the STG halves.
			if (envType == EnvironmentType.PRODUCTION) {
				PROD_1 = token1;
				TokenPartII.PROD_2 = token2;
			} else if (envType == EnvironmentType.DEV) {
				DEV_1 = token1;
				TokenPartII.DEV_2 = token2;
			} else {
				// in practise we are using this token in the STG and SANDBOX
				// envs
				STG_1 = token1;
				TokenPartII.STG_2 = token2;
			}
		}
	}

	/**
	 * The environment is read from PayConstants.envType when this is called, not remembered from
	 * setToken. A token stored for PRODUCTION comes back only while envType is PRODUCTION.
	 */
	public static String getToken() {
		if (PayConstants.envType == EnvironmentType.PRODUCTION) {
			return PROD_1 + TokenPartII.get();
		} else if (PayConstants.envType == EnvironmentType.DEV) {
			return DEV_1 + TokenPartII.get();
		} else {
			return STG_1 + TokenPartII.get();
		}
	}

	/**
	 * Holds the second halves. The outer class assigns these private fields directly, which Java
	 * allows for a nested class.
	 */
	private static class TokenPartII {

		private static String PROD_2 =
				"2f5544d7df4a0d4176641075b6b9eb8105fed962294b179016dbbabeccda966b412b82c45c79b0e6cb66b617d6b00086168b171aeec9aa55657cb497537bb227df57a8c2c29016e8d1d32051ba85b811fcdc2111224ce0cd26286755f3e1cbf3dbf91b382821dbde0dd735ef4d322a210faaef95440ec10c58b7065a685d6ca1c018eec00f2b7d22fa7272bd3b0425748c3271846fd7d1df5dbfaf925cc0ddfa33d7576792ddacc5bfb231ad2270862491ca042b1293ab5103";

		private static String DEV_2 =
				"1368f3de4a9f8119367258fbb6fcb43b124d1cbc7c79d77843f4d9818a94092893335cc0ea05c41205b3eece456ace4ca1b890f5306c2a9d5ced0f81b180f6d5882734c9ae8a7c31fe38be046a826d22b4bf252c95f7b9123c49d2aa0de5c29fef9dae119b24596f7e41c505e290ce320ee00a7adf088add46498274e5932b78fdbc103b7488a01d3ad83ae0996823151c6f4fc484638c277e31";

		private static String STG_2 =
				"7729090a53ef8c9248c9aab618c439e34bfc81b82695cf35b8c23df21c23ac9568d27b37a6759f27343bf95964e8d9248bac2c0074cc470b9a9483769e46d7a3798119e449c7198f20c615883f07d9e6c4543168239";

		/**
		 * Uses the same three-way check as getToken, so both halves always come from the same
		 * environment.
		 */
		public static String get() {
			if (PayConstants.envType == EnvironmentType.PRODUCTION) {
				return PROD_2;
			} else if (PayConstants.envType == EnvironmentType.DEV) {
				return DEV_2;
			} else {
				return STG_2;
			}
		}
	}
}
