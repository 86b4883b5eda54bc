// Postalot's cloud code: the main screen asks for the server's time, in
// milliseconds, to tell which posts are still fresh.
Parse.Cloud.define('getServerTime', () => Date.now());
