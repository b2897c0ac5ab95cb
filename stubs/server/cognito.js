// Stands in for Amazon Cognito user pools: cognito-local (run in the directory holding .cognito/), except that a wrong
// password on InitiateAuth is answered like Cognito, NotAuthorizedException "Incorrect username or password.".
const { Targets } = require('cognito-local/lib/targets/targets');
const { InvalidPasswordError, NotAuthorizedError } = require('cognito-local/lib/errors');
const initiateAuth = Targets.InitiateAuth;
Targets.InitiateAuth = (services) => {
  const target = initiateAuth(services);
  return (ctx, req) => target(ctx, req).catch((err) => {
    throw err instanceof InvalidPasswordError ? new NotAuthorizedError('Incorrect username or password.') : err;
  });
};
require('cognito-local/lib/bin/start');
