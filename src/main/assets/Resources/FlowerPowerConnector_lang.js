var i18n = {
    en: {},
    fr: {
        "Parrot Flower Power plant sensor": "Capteur de plantes Parrot Flower Power", "Email": "E-mail", "Password": "Mot de passe",
        "Connecting...": "Connexion...", "Please enter your email and password": "Veuillez saisir votre e-mail et votre mot de passe",
        "Login refused": "Identifiants refusés", "Could not reach Flower Power": "Flower Power est injoignable",
        "Connected as": "Connecté en tant que", "Refresh": "Rafraîchissement",
        "temperature": "température", "light": "lumière", "moisture": "humidité du sol", "fertilizer": "engrais"
    }
};
