var i18n = {
    en: {},
    fr: {
        "Wink hub": "Box Wink", "Email": "E-mail", "Password": "Mot de passe", "Connecting...": "Connexion...",
        "Please enter your email and password": "Veuillez saisir votre e-mail et votre mot de passe",
        "Login refused": "Identifiants refusés", "Connected": "Connecté", "Refresh": "Rafraîchissement"
    }
};
