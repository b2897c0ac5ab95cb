// Stands in for Amazon Cognito user pools: cognito-local (run in the directory holding .cognito/), except that InitiateAuth
// answers like Cognito a wrong password (NotAuthorizedException "Incorrect username or password.") and an unknown user
// (UserNotFoundException "User does not exist."), that ForgotPassword answers like Cognito an unconfirmed user, whose e-mail
// isn't verified (InvalidParameterException), and that it serves SetUserSettings (a user's MFAOptions, e.g. SMS) and
// ResendConfirmationCode (a new sign-up code, kept and delivered as SignUp's).
const { Targets } = require('cognito-local/lib/targets/targets');
const { InvalidPasswordError, NotAuthorizedError, UserNotFoundError, InvalidParameterError } = require('cognito-local/lib/errors');
const { selectAppropriateDeliveryMethod } = require('cognito-local/lib/services/messageDelivery/deliveryMethod');
const jwt = require('jsonwebtoken');
const initiateAuth = Targets.InitiateAuth;
Targets.InitiateAuth = (services) => {
  const target = initiateAuth(services);
  return (ctx, req) => target(ctx, req).catch(async (err) => {
    if (err instanceof InvalidPasswordError) throw new NotAuthorizedError('Incorrect username or password.');
    if (err instanceof NotAuthorizedError && req.AuthFlow === 'USER_PASSWORD_AUTH') {
      const pool = await services.cognito.getUserPoolForClientId(ctx, req.ClientId);
      if (!(await pool.getUserByUsername(ctx, req.AuthParameters?.USERNAME ?? ''))) throw new UserNotFoundError('User does not exist.');
    }
    throw err;
  });
};
const forgotPassword = Targets.ForgotPassword;
Targets.ForgotPassword = (services) => {
  const target = forgotPassword(services);
  return async (ctx, req) => {
    const pool = await services.cognito.getUserPoolForClientId(ctx, req.ClientId);
    const user = await pool.getUserByUsername(ctx, req.Username);
    if (user?.UserStatus === 'UNCONFIRMED') {
      throw new InvalidParameterError('Cannot reset password for the user as there is no registered/verified email or phone_number');
    }
    return target(ctx, req);
  };
};
Targets.SetUserSettings = ({ cognito }) => async (ctx, req) => {
  const token = jwt.decode(req.AccessToken ?? '');
  if (!token || !Array.isArray(req.MFAOptions)) throw new InvalidParameterError();
  const pool = await cognito.getUserPoolForClientId(ctx, token.client_id);
  const user = await pool.getUserByUsername(ctx, token.sub);
  if (!user) throw new NotAuthorizedError();
  await pool.saveUser(ctx, { ...user, MFAOptions: req.MFAOptions });
  return {};
};
Targets.ResendConfirmationCode = ({ cognito, clock, messages, otp }) => async (ctx, req) => {
  const pool = await cognito.getUserPoolForClientId(ctx, req.ClientId);
  const user = await pool.getUserByUsername(ctx, req.Username);
  if (!user) throw new UserNotFoundError('Username/client id combination not found.');
  if (user.UserStatus === 'CONFIRMED') throw new InvalidParameterError('User is already confirmed.');
  const deliveryDetails = selectAppropriateDeliveryMethod(pool.options.AutoVerifiedAttributes ?? [], user);
  const code = otp();
  await messages.deliver(ctx, 'ResendCode', req.ClientId, pool.options.Id, user, code, req.ClientMetadata, deliveryDetails);
  await pool.saveUser(ctx, { ...user, UserLastModifiedDate: clock.get(), ConfirmationCode: code });
  return { CodeDeliveryDetails: deliveryDetails };
};
require('cognito-local/lib/bin/start');
